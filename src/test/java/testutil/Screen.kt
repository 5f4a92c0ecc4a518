package testutil

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.sync.ProjectSearch
import com.telrilio.pros.Activities.MainActivity
import com.telrilio.pros.sanelin.R
import com.telrilio.pros.utils.SqliteDBHelper.DBattribute
import com.telrilio.pros.utils.SqliteDBHelper.DBobj
import org.robolectric.Shadows.shadowOf
import testutil.StandIn.pm

/** What the main screen shows. */
object Screen {
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The texts of the shown text views inside v, each in brackets. */
    fun texts(v: View): String = when {
        v.visibility != View.VISIBLE -> ""
        v is TextView -> if (v.text.isNotEmpty()) "[" + v.text + "]" else ""
        v is ViewGroup -> (0 until v.childCount).joinToString("") { texts(v.getChildAt(it)) }
        else -> ""
    }

    /** The rows of a list, laid out on a tall screen. */
    fun rows(rv: RecyclerView): List<View> {
        idle()
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 6000)
        rv.viewTreeObserver.dispatchOnPreDraw()
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /** The first view of the class inside v. */
    fun <T : View> find(v: View, cls: Class<T>): T? = when {
        cls.isInstance(v) -> cls.cast(v)
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), cls) }
        else -> null
    }

    /** All the views of the class inside v. */
    fun <T : View> all(v: View, cls: Class<T>): List<T> = when {
        cls.isInstance(v) -> listOf(cls.cast(v))
        v is ViewGroup -> (0 until v.childCount).flatMap { all(v.getChildAt(it), cls) }
        else -> listOf()
    }

    fun rows(a: MainActivity) = rows(a.findViewById<RecyclerView>(R.id.recyclerView))

    fun rowTexts(a: MainActivity) = rows(a).map { texts(it) }

    /** Opens the first main project of the project list, unless it is open already. */
    fun openFirstMain(a: MainActivity) {
        if (rowTexts(a)[0].endsWith("[+]")) rows(a)[0].performClick()
    }

    /** A project of the user's, with a status tag of four states and an urgency check tag. */
    fun project(name: String, main: String, role: String): ProjectSearch {
        val p = pm.dbHelper.insertObj(DBobj(0, 0, "prj", "ACT", name, 0, 0, 0, "Y"), true)
        for ((k, v) in listOf("user_role" to role, "main_proj_name" to main, "stag_ch1" to "Kiireellinen;Y",
                "stag1" to "Tila;Y;;Havaittu;;Korjattu;;Tarkastettu;;Ei voi korjata"))
            pm.dbHelper.insertAttribute(DBattribute(p.objectId, k, v))
        return ProjectSearch(pm.dbHelper, p)
    }
}
