/*
 * Hides the second and third cells of a search row; for example, row 2 hides cellIds[7] and [8]
 * and leaves [6] visible.
 */
package com.telrilio.pros.Activities

import android.view.View
import android.widget.TextView

internal class SearchItemHider(private val menu: MasterMenu) {
    operator fun invoke(i: Int) {
        // Each search row occupies three consecutive cell ids
        val dbs = menu.cellIds
        val ix = dbs[i * 3 + 1]
        val ix2 = dbs[i * 3 + 2]
        val tx1 = menu.findViewById<TextView>(ix)
        val tx2 = menu.findViewById<TextView>(ix2)
        // Views that are not found are skipped.
        tx1?.visibility = View.INVISIBLE
        tx2?.visibility = View.INVISIBLE
    }
}
