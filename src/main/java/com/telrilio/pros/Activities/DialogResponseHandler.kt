/*
 * Turns a dialog answer into FragmentObs state: positive saves and sets dismissed; negative or
 * neutral clears dismissed.
 */
package com.telrilio.pros.Activities

internal class DialogResponseHandler(private val parent: FragmentObs) {
    fun handleResponse(resp: FragmentObs.Choice) {
        if (resp == FragmentObs.Choice.positive) {
            parent.saveData()
            parent.dismissed = true
        } else {
            parent.dismissed = false
        }
    }
}
