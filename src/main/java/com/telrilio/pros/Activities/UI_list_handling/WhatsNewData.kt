/*
 * Immutable row data for the what's-new list, opened by id.
 */
package com.telrilio.pros.Activities.UI_list_handling

data class WhatsNewData(
        val id: Long,
        val report: String,
        val obs: String,
        val txt: String)
