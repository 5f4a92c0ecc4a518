package com.telrilio.pros.Activities

import android.view.View
import android.widget.ProgressBar
import com.telrilio.pros.sanelin.R
import com.telrilio.pros.utils.AppLogger
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class RegistrationRunner(
    private val activity: RegisterActivity,
    private val request: RegistrationRequestTask,
    private val byEmail: Boolean
) {
    /**
     * Stays false if sendRequest throws.
     */
    private var result: Boolean = false
    fun runRegistration(receiver: AnkoAsyncContext<RegisterActivity>) {
        val t0 = System.currentTimeMillis()
        // Any exception is caught so the block below still resets the busy flag and hides the
        // progress bar.
        try {
            result =  request.sendRequest()
        } catch (e: Exception) {
            AppLogger.logException(e, "REG - Failure client-1 in registering")
        }
        receiver.uiThread {
            AppLogger.info("REG - register attempted - check results ")
            RegisterActivity.setRegisterBusy(activity, false)
            val mProgressView = activity.findViewById<ProgressBar>(R.id.login_progress)
            mProgressView.visibility = View.GONE
            if (result) {
                AppLogger.info("REG - html result in " + (System.currentTimeMillis() - t0) + " ms")
                // After the email step the code entry becomes visible; after the code step
                // permissions are checked.
                if (byEmail) {
                    RegisterActivity.registerPhaseTwoVisibilityFrom(activity, View.VISIBLE)
                } else {
                    activity.continueToCheckPermissions()
                }
            } else {
                // A server rejection only shows the reject message; other failures also restart
                // registration.
                if (RegisterActivity.isServerRejected(activity)) {
                    activity.notifyAndConfirmErr2(R.string.register_failed_reject)
                } else {
                    AppLogger.error("REG - Failure client-2 in registering")
                    activity.notifyAndConfirmErr2(R.string.register_failed)
                    RegisterActivity.startAgainFrom(activity)
                }
            }
        }
    }
}
