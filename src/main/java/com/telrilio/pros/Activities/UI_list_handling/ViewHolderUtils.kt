package com.telrilio.pros.Activities.UI_list_handling

import com.telrilio.pros.Activities.MainActivity

fun reportHolderClick(holder : ViewHolderObsExpanded) {
    val act = MainActivity.currentInstance()
    // Does nothing when there is no current MainActivity instance.
    act?.onObsClicked(holder.obs)    // Uses object currently set in holder
}
