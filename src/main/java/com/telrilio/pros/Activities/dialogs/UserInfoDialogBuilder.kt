/*
 * Builds a user-info dialog with editable name and email fields and Cancel and Save buttons. The
 * field views are stored on the UserRoleList so the Save handler reads them back from there;
 * building another dialog replaces them. Save dismisses the activity's current dialog, then passes
 * the typed name and email and the given mode to saveUserInfo.
 */
package com.telrilio.pros.Activities.dialogs

import android.content.DialogInterface
import android.widget.LinearLayout
import app.sync.ProsItem
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.button
import org.jetbrains.anko.customView
import org.jetbrains.anko.editText
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout

class UserInfoDialogBuilder(private val userManager : UserRoleList, private val user : ProsItem, private val mode: Int) : (AlertBuilder<DialogInterface>) -> Unit
{
    override fun invoke(builder: AlertBuilder<DialogInterface>)
    {
        builder.title = "Käyttäjän tiedot"
        builder.customView {
            verticalLayout {
                linearLayout {
                    textView("Nimi:")
                    userManager.nameView = editText {  }
                    // A stored name of ?#? is shown as ?, and a stored email of ?#? as an empty
                    // field, so the marker itself is not shown in either field.
                    if(user.text == "?#?")
                    {
                        userManager.nameView!!.text = "?"
                    }
                    else
                    {
                        userManager.nameView!!.text = user.text
                    }
                }

                linearLayout {
                    textView("Email:")
                    userManager.emailView = editText {  }
                    val email = user.getStr("email")
                    if(email == "?#?")
                    {
                        userManager.emailView!!.text = ""
                    }
                    else
                    {
                        userManager.emailView!!.text = email
                    }
                }

                linearLayout {
                    button("Peru").apply {
                        // Both buttons take weight 0.5, so they split the row's spare width
                        // evenly.
                        this.layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            0.5f)
                        setOnClickListener {
                            // Dismisses whatever the activity reports as its current dialog; the
                            // !! throws if there is none.
                            userManager.activity().currentDialog()!!.dismiss()
                        }
                    }

                    button("Tallenna").apply {
                        this.layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            0.5f)

                        setOnClickListener {
                            userManager.activity().currentDialog()!!.dismiss()
                            // The fields are read after dismissal from the views kept on
                            // userManager.
                            val name = userManager.nameView!!.text.toString()
                            val email = userManager.emailView!!.text.toString()
                            userManager.saveUserInfo(user, name, email, mode)
                        }
                    }
                }.setPadding(0, 32, 0, 0)
            }.setPadding(16, 8, 16, 8)
        }
    }
}
