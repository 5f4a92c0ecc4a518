package com.telrilio.pros.Activities

import android.support.v7.app.AppCompatActivity
import com.telrilio.pros.Activities.UI_list_handling.ListKind

/**
 * The main screen: projects, their lists and the lists' observations and items.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * The kind of list shown now; eNone while the screen is not shown.
         */
        var listKind = ListKind.eNone
    }
}
