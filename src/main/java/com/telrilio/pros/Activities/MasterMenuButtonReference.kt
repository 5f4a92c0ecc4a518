/*
 * Zero-argument callback that calls onMasterButProjectList on its menu.
 */
package com.telrilio.pros.Activities

internal class MasterMenuButtonReference(private val menu: MasterMenu) : () -> Unit {

    override fun invoke() {
        menu.onMasterButProjectList()
    }
}
