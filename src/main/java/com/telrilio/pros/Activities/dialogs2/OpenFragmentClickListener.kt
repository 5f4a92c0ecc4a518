/*
 * On click, passes the callback to DialogLauncher.dialogHost.show with the main activity's
 * fragment manager, then dismisses the current dialog.
 */
package com.telrilio.pros.Activities.dialogs2

import android.view.View
import app.sync.ProsObj
import com.telrilio.pros.Activities.MainActivity

internal class OpenFragmentClickListener(private val fragment: ItemActionDialog, private val callback: ProsObj) : View.OnClickListener {

    override fun onClick(v: View) {
        // This needs MainActivity.mMainActivity to be set, or the !! throws.
        DialogLauncher.dialogHost.show(MainActivity.mMainActivity!!.supportFragmentManager, callback)
        fragment.dismiss()
    }
}
