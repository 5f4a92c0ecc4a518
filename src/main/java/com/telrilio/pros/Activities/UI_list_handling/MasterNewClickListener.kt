/*
 * Opens the clicked entry by passing its id to the adapter's MasterMenu.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.view.View

internal class MasterNewClickListener(
        private val adapter: MasterNewAdapter,
        private val data: WhatsNewData) : View.OnClickListener
{
    override fun onClick(v: View)
    {
        adapter.masterMenu.openItem(data.id)
    }
}
