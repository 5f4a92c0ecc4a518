// Replacement for the Kotlin Android Extensions' synthetic view properties (not served) of
// layout activity_register: each property looks its view up in the activity's layout.
package kotlinx.android.synthetic.main.activity_register

import android.app.Activity
import android.widget.AutoCompleteTextView
import com.telrilio.pros.sanelin.R

val Activity.etUserName: AutoCompleteTextView
    get() = findViewById(R.id.etUserName)

val Activity.etUserEmail: AutoCompleteTextView
    get() = findViewById(R.id.etUserEmail)
