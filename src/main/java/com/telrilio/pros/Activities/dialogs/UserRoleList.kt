/*
 * Shows the current project's users grouped by role under section titles, and changes a user's
 * role when their row is dragged. refreshList finds the project's user list by tag, stores its id
 * in listId, and rebuilds the shared mList with one RoleListBuilder pass per role, from role_admin
 * down to role_none. After a drag, updateRoleFor takes the role of the nearest section title above
 * the drop position and saves it. Adding a row creates an itm_user_role item with its section's
 * role and opens UserInfoDialogBuilder. Every item created here uses listId as its parent.
 */
package com.telrilio.pros.Activities.dialogs

import android.support.v7.widget.RecyclerView
import android.widget.TextView
import android.widget.Toast
import com.telrilio.pros.Activities.MainActivity
import com.telrilio.pros.Activities.UI_list_handling.ListKind
import com.telrilio.pros.Activities.UserSettings
import app.sync.ProsItem
import app.sync.ProsObj
import com.telrilio.pros.pros.sanelin.ViewIds
import com.telrilio.pros.sanelin.R
import com.telrilio.pros.utils.AppLogger
import org.jetbrains.anko.alert

public class UserRoleList(ma: MainActivity) : SelectionListener(ma) {
  var nameView: TextView? = null
  var emailView: TextView? = null
  /**
   * Local id of the project's user list. It is set by refreshList and used as the parent of the
   * itm_user_role items created here, and it stays 0 until then.
   */
  private var listId: Long = 0

  /**
   * Section title rows cannot be removed, so swiping one only shows a hint. Swiping any other row
   * removes it.
   */
  override fun onObjSwiped(obj: ProsObj) {
    if (obj.type != "itm_sect_title") removeUser2(obj)
    else showMessage("Siirrää / poista / muokkaa käyttäjiä")
  }

  override fun onObjClicked(obj: ProsObj) {
  }

  override fun onObjLongClicked(obj: ProsObj): Boolean {
    val toast = Toast.makeText(mMainActivity, R.string.toast_start_drag, Toast.LENGTH_SHORT)
    toast.show()
    return true
  }

  /**
   * The confirm flag is ignored, so removal happens at once.
   */
  override fun onRemove(obj: ProsObj, confirm: Boolean) {
    removeUser2(obj)
  }

  /**
   * Returns -1 on every path, including success. If the user list is missing, it shows a warning
   * and leaves mList unchanged.
   */
  override fun refreshList(why: String): Int {
    val roleBuilder = RoleListBuilder(this)
    mMainActivity.showListControls(false, false)
    mMainActivity.setTitles("Käyttöoikeudet",
        "Projekti " + manager.currentProject!!.text)
    mMainActivity.hintBar.show("Siirrä muuttaaksesi oikeuksia")
    // The list is found by tag: if objExtId() returns 42, the tag is "users-42".
    val userTag: String = "users-${manager.currentProject!!.objExtId()}"
    val userListId: Long? = manager.dbHelper.getLocalId(userTag)
    if (userListId == null) {
      mMainActivity.showAlert("Varoitus", "Projektilla ei ole vielä käyttäjäluetteloa.\nProjektia ei ole päivitetty serverille ?")
      AppLogger.error("No user list for active project")
      return -1
    }
    MainActivity.userAdminActive = true
    listId = userListId
    // The tag resolved to a local id, but the list itself must also load; otherwise the method
    // stops before mList is touched.
    if (manager.getListById(listId, mMainActivity, false) == null) {
      mMainActivity.showNotice("Oops - projektin käyttäjäluettelo puuttuu")
      AppLogger.error("No user list for active project (b)")
      return -1
    }
    val sortedItems = manager.getSortedChildren(mMainActivity, listId) as ArrayList<ProsObj>
    // mList is rebuilt in a fixed role order, so each user row follows its section title.
    // updateRoleFor and addRoleRow rely on that order.
    mList.clear()
    roleBuilder(mList, sortedItems, "role_admin")
    roleBuilder(mList, sortedItems, "role_inspect")
    roleBuilder(mList, sortedItems, "role_repair")
    roleBuilder(mList, sortedItems, "role_reader")
    roleBuilder(mList, sortedItems, "role_none")
    mMainActivity.setList(ListKind.eUserAdmin, this)
    // The help alert is shown only while MainActivity.userHelpShown is false, and setting the flag
    // suppresses it afterwards.
    if (!MainActivity.userHelpShown) {
      MainActivity.userHelpShown = true
      val txt = "Lisätäksesi uuden käyttäjän valitse käyttöoikeusrivin" +
          " valikosta 'Lisää käyttäjä'" +
          "\nKäyttöoikeuden voi myös muuttaa siirtämällä käyttäjän tietoriviä listalla." +
          "\nOmaa käyttöoikeutta ei voi muuttaa eikä omaa tunnusta näy listalla."
      mMainActivity.alert(txt, null, OkButtonDialog).show()
    }
    return -1
  }

  override fun onEdit(created: ProsObj) {
    // Index -1 makes saveUserInfo rebuild the list rather than insert a row.
    confirmAdd(created as ProsItem, -1)
  }

  /**
   * Only the destination matters; from is not used.
   */
  override fun onObjMoved(userReal: ProsObj, from: Int, to: Int) {
    updateRoleFor(userReal, to)
  }

  // The role is taken from the nearest section title above the new position.
  private fun updateRoleFor(user: ProsObj, pos: Int) {
    AppLogger.debug("user: " + user + " moved to pos: " + pos)
    if (mList.size < 2) return
    val oldRole: String = user.getStr("user_role")
    var role: String = "role_none"
    // Scans upward from the new position; with no title above it, the role stays role_none.
    for (i in pos downTo 0) {
      val listItem = mList[i]
      val kind: String = listItem.type
      if (kind == "itm_sect_title") {
        role = listItem.getStr("user_role")
        break
      }
    }
    // Example: with rows [admin title, A, inspect title, B], a drop at 3 finds the title at 2 and
    // takes its user_role. The role is saved only if it differs from the old one.
    if (role != oldRole) {
      AppLogger.info("User " + user + ", role " + oldRole + " -> " + role)
      // A negative id marks a row with no stored item, so an itm_user_role item is created under
      // listId before the role is written.
      if (user.id < 0) {
        // give user role a non negative database id.
        val userRole: ProsItem = manager.createItem("itm_user_role",
            user.text, parentId = listId)
        user.obj.objectId = userRole.id
      }
      user.putAttr("user_role", role)
      user.update()
    } else {
      AppLogger.debug("User " + user + ", role " + oldRole + " not changed")
    }
  }

  override fun onAddRow(user: ProsObj) {
    addRoleRow(user)
  }

  /**
   * Walks mList, tracking the latest section title's role until it reaches userRow, then inserts
   * one position after it. For example, with rows [admin title, A, inspect title, B] and userRow
   * B, pos reaches 3, becomes 4, and the role comes from the inspect title.
   */
  private fun addRoleRow(userRow: ProsObj) {
    var pos = 0
    var role = "role_none"
    for (iter in mList) {
      if (iter.type == "itm_sect_title") {
        role = iter.getStr("user_role")
      }
      if (iter.id == userRow.id) break
      pos++
    }
    pos++
    val user = manager.createItem("itm_user_role",
        "", false, listId)
    user.putAttr("user_role", role)
    confirmAdd(user, pos)
  }

  /**
   * Rows with a positive id are deleted and saved; ids of zero or below only show a message built
   * from the "temp" attribute. In both cases the row is then removed from mList by id and the list
   * is refreshed.
   */
  private fun removeUser2(obj: ProsObj) {
    if (obj.id > 0) {
      obj.delete()
      obj.update()
      showMessage(obj.text + " käyttöoikeudet poistettu")
    } else {
      showMessage(obj.text + " oikeuksia projektiin " + obj.getStr("temp"))
    }
    val index = indexOfId(obj.id)
    mList.removeAt(index)
    refreshList("MainListUsers:removeUser()")
  }

  /**
   * i is the insert position. An i of 0 or more inserts the row and notifies the adapter; a
   * negative i rebuilds the whole list.
   */
  internal fun saveUserInfo(
    user: ProsItem,
    newName: String,
    email: String,
    i: Int
  ) {
    if (user.obj.objectId < 0) {
      val stored: ProsItem = manager.createItem("itm_user_role",
          user.text, parentId = listId)
      user.obj.objectId = stored.id
    }
    user.putAttr("text", newName)
    // The email is stored encoded under the "email" attribute.
    user.putAttr("email", UserSettings.encode(email))
    user.update()
    if (i >= 0) {
      // Inserting into mList and notifying the adapter at the same index keeps the RecyclerView in
      // step without a full refresh.
      mList.add(i, user)
      val recyclerView = mMainActivity.findViewById<RecyclerView>(ViewIds.recyclerView)
      recyclerView.adapter!!.notifyItemInserted(i)
    } else {
      refreshList("MainListUsers:saveUserInfo()")
    }
  }

  private fun confirmAdd(user: ProsItem, i: Int) {
    // Only itm_user_role items open the user info dialog; anything else shows a prompt instead.
    if (user.type != "itm_user_role") {
      showMessage("Valitse 'lisää'")
      return
    }

    val dialogInit = UserInfoDialogBuilder(this, user, i)
    val ad = mMainActivity.alert(dialogInit).show()
    // The dialog is registered as MainActivity's active dialog.
    mMainActivity.setActiveDialog(ad)
  }
}
