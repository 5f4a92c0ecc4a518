package com.telrilio.pros.Activities

import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText

/**
 * Confirm handler for creating a new project dialog.
 * Maps which of the optional radio buttons is selected to an int (0 = second radio,
 * 1 = third, 2 = fourth, 3 = fifth, -1 = none of them) and calls
 * activity.createNewProject(name, kohde, copyUsers).
 */
internal class NewProjectConfirmHandler(
    private val nameInput: EditText,
    private val copyUsersBox: CheckBox,
    private val builder: NewProjectFormBuilder
) : Function1<DialogInterface, Unit> {
    override fun invoke(dialog: DialogInterface) {
        val parent = builder.parent
        // First checked button wins. firstRadio isn't tested, so choosing it gives -1, the same as
        // nothing checked.
        val kohde: Int = when {
            parent.secondRadio.element?.isChecked == true -> 0
            parent.thirdRadio.element?.isChecked == true -> 1
            parent.fourthRadio.element?.isChecked == true -> 2
            parent.fifthRadio.element?.isChecked == true -> 3
            else -> -1
        }
        // The name text is passed exactly as typed, untrimmed.
        parent.activity.createNewProject(nameInput.text.toString(), kohde, copyUsersBox.isChecked)
    }
}
