package com.telrilio.pros.Activities

import android.content.DialogInterface
import android.widget.RadioButton
import app.sync.ProjectSearch
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.customView

/**
 * Configurator for the "new project" dialog.
 * Delegates the form body to [NewProjectFormBuilder], which reads the radio buttons held here.
 */
internal class NewProjectDialogBuilder(
    val activity: MainActivity,
    val controller: ProjectSearch,
    val firstRadio: RadioButton,
    val secondRadio: Ref.ObjectRef<RadioButton?>,
    val thirdRadio: Ref.ObjectRef<RadioButton?>,
    val fourthRadio: Ref.ObjectRef<RadioButton?>,
    val fifthRadio: Ref.ObjectRef<RadioButton?>,
    val defaultRadio: Ref.ObjectRef<RadioButton?>
) : Function1<AlertBuilder<out DialogInterface>, Unit> {
    /**
     * The radio refs are read both while building the form and on confirm, so set them first.
     */
    override fun invoke(alert: AlertBuilder<out DialogInterface>) {
      alert.title = "Uusi projekti"
      // The form builder also gets alert because it registers the Ok and cancel handlers itself.
      alert.customView(NewProjectFormBuilder(this@NewProjectDialogBuilder, alert))
    }
}
