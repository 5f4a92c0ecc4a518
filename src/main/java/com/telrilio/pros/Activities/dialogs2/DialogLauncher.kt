/*
 * Shows a single-choice dialog that sets an item's obj_type to one of three item types and saves
 * it. Launcher.show must store the item in the static target before the fragment is created.
 */
package com.telrilio.pros.Activities.dialogs2

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import app.sync.ProsObj
import com.telrilio.pros.Activities.MainActivity

/**
 * The dialog that changes an item's type between observation, comment and title.
 */
class DialogLauncher : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // This throws if target was never set.
        val obj = target!!
        val types = arrayOf("itm_obs", "itm", "itm_title")
        // A type that is not one of the three gives index -1, so no choice starts checked.
        return AlertDialog.Builder(activity).setTitle("Vaihda tyyppi")
            .setSingleChoiceItems(arrayOf("Kirjaus", "Kommentti", "Otsikko"), types.indexOf(obj.type)) { dialog, which ->
                obj.putAttr("obj_type", types[which])
                obj.update()
                MainActivity.mMainActivity?.refreshList()
                dialog.dismiss()
            }.create()
    }

    companion object {
        /**
         * This holds one item for all instances, and each show replaces it.
         */
        private var target: ProsObj? = null
        val dialogHost = Launcher()
    }

    class Launcher {
        fun show(fm: FragmentManager, obj: ProsObj) {
            target = obj
            DialogLauncher().show(fm, "ProsChangeType")
        }
    }
}
