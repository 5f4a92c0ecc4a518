/*
 * Any tile click opens the bound item in MainActivity, if getActivity() returns one.
 */
package com.telrilio.pros.Activities.UI_list_handling

import app.sync.ProsItem
import com.telrilio.pros.Activities.MainActivity

internal class ItemClickHandler(private val obs: ProsItem)
{
    fun onItemClick(item: TagItem)
    {
        MainActivity.getActivity()?.openItem(obs)
    }
}
