// Replacement for the Kotlin Android Extensions' synthetic view properties (not served) of
// layout activity_search: each property looks its view up in the activity's layout.
package kotlinx.android.synthetic.main.activity_search

import android.app.Activity
import android.widget.EditText
import android.widget.LinearLayout
import com.telrilio.pros.sanelin.R

val Activity.linearLayoutSeacrhOptions: LinearLayout
    get() = findViewById(R.id.linearLayoutSeacrhOptions)

val Activity.linearLayoutRbTagsS: LinearLayout
    get() = findViewById(R.id.linearLayoutRbTagsS)

val Activity.linearLayoutTagsS: LinearLayout
    get() = findViewById(R.id.linearLayoutTagsS)

val Activity.tvListName: EditText?
    get() = findViewById(R.id.tvListName)
