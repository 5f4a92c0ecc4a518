/*
 * Labels entry i of SelectionListener.mList as "[i]text" for debugging. A bad index or a null text
 * gives "dbg err".
 */
package com.telrilio.pros.Activities.dialogs

internal object DebugLabel : Function1<Int, String> {

  override fun invoke(i: Int): String {
    if (i >= 0 && i < SelectionListener.mList.size && SelectionListener.mList[i].text != null) {
      return "[" + i + "]" + SelectionListener.mList[i].text
    }
    return "dbg err"
  }

}
