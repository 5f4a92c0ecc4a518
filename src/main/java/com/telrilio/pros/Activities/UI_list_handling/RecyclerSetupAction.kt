/*
 * Function object that configures a RecyclerView as a horizontal linear list. It uses the owner's
 * main activity as context and attaches a new InnerListAdapter on every call.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

internal class RecyclerSetupAction(val owner: ItemListAdapter) : (RecyclerView) -> Unit {

    fun configure(rcv: RecyclerView) {
        rcv.layoutManager = LinearLayoutManager(owner.getMainActivity(), LinearLayoutManager.HORIZONTAL, false)
        rcv.adapter = InnerListAdapter()
    }

    override fun invoke(rcv: RecyclerView) {
        configure(rcv)
    }

}
