/*
 * Fills a list for one role: first a section header for that role, then each user that belongs to
 * the role and passes the activity's text filter. The header carries the role key and a negative
 * sort order, from -1 for admin down to -5 for none. Users whose own sort order is negative are
 * listed under role_none whatever role they hold. The item list is only appended to, never
 * cleared, so the caller decides what it holds beforehand.
 */
package com.telrilio.pros.Activities.dialogs

import app.sync.ProsObj
import com.telrilio.pros.Activities.UserSettings

class RoleListBuilder(private val manager: UserRoleList) : (ArrayList<ProsObj>, ArrayList<ProsObj>, String) -> Unit
{
    override fun invoke(itemList: ArrayList<ProsObj>, users: ArrayList<ProsObj>, selRole: String) {
        // An unknown role adds no header, but the user loop below still runs for it.
        when (selRole) {
            "role_inspect" -> {
                val group = manager.manager().createItem("itm_sect_title", "Tarkastaja", false, 0)
                group.putAttr("details", "Lisää, muokkaa ja poistaa projektin tietoja")
                group.putAttr("user_role", "role_inspect")
                group.obj.sortOrder = (-2)
                itemList.add(group)
            }
            "role_none" -> {
                val group = manager.manager().createItem("itm_sect_title", "Ei oikeuksia", false, 0)
                group.putAttr("details", "Ei käyttöoikeuksia toistaiseksi")
                group.putAttr("user_role", "role_none")
                group.obj.sortOrder = (-5)
                itemList.add(group)
            }
            "role_reader" -> {
                val group = manager.manager().createItem("itm_sect_title", "Vieras", false, 0)
                group.putAttr("details", "Sisällön katselu ja raportin lähetys")
                group.putAttr("user_role", "role_reader")
                group.obj.sortOrder = (-4)
                itemList.add(group)
            }
            "role_repair" -> {
                val group = manager.manager().createItem("itm_sect_title", "Korjaaja", false, 0)
                group.putAttr("details",
                    "Muuttaa kirjauksen valintoja, lisää, muokkaa ja poistaa itse lisäämiään tietoja")
                group.putAttr("user_role", "role_repair")
                group.obj.sortOrder = (-3)
                itemList.add(group)
            }
            "role_admin" -> {
                val group = manager.manager().createItem("itm_sect_title", "Hallinta", false, 0)
                group.putAttr("details",
                    "Käyttöoikeuksien muutokset, projektin lisääminen/poisto, muut käyttäjät:")
                group.putAttr("user_role", "role_admin")
                group.obj.sortOrder = (-1)
                itemList.add(group)
            }
        }

        for (user in users) {
            var obj_ur = user.getStr("user_role")
            // Example: a user with user_role role_reader and sort order -1 is shown only under
            // role_none.
            if (user.obj.sortOrder < 0) {
                obj_ur = "role_none"
            }

            // A user is kept when its effective role equals the selected one, or when role_none is
            // selected and the stored user_role is ?#?, even if its sort order is not negative.
            if (obj_ur != selRole
                && (selRole != "role_none" || user.getStr("user_role") != "?#?")) {
                continue
            }

            var filterOk = false
            // Matching is a case-insensitive substring test, first on the user's text and then on
            // the email; a blank filter keeps everyone.
            if (manager.activity().filterText().isBlank()) {
                filterOk = true
            }
            else
            {
                //try in user name
                if(user.text.toUpperCase().contains(
                        manager.activity().filterText().toUpperCase())
                )
                {
                    filterOk = true
                }
                else
                {
                    //try in email
                    if (user.getStr("email").toUpperCase().contains(
                            manager.activity().filterText().toUpperCase())
                    ) {
                        filterOk = true
                    }
                }

            }

            // The current user is never listed
            if (filterOk) {
                if(user.getStr("email") != UserSettings.getEmail()) {
                    itemList.add(user)
                }
            }
        }
    }
}
