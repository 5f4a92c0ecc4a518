/*
 * Body of the background registration task, run through Anko's async context. It sends one
 * request, keeps the result in its own field and in the shared BooleanRef, then on the UI thread
 * clears the busy flag and hides the progress bar. On success it shows the code entry phase after
 * an email request or continues to permission checks after a code check; on failure it shows an
 * error message.
 */
package com.telrilio.pros.Activities

import android.view.View
import android.widget.ProgressBar
import com.telrilio.pros.sanelin.R
import com.telrilio.pros.utils.AppLogger
import org.jetbrains.anko.AnkoAsyncContext
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.uiThread

class RegistrationRunner(
    private val activity: RegisterActivity,
    private val response: Ref.BooleanRef,
    private val request: RegistrationRequestTask,
    private val byEmail: Boolean
) : (AnkoAsyncContext<RegisterActivity>) -> Unit {
    override fun invoke(receiver: AnkoAsyncContext<RegisterActivity>) = runRegistration(receiver)

    /**
     * Stays false when sendRequest throws, so an exception is handled like a failed request.
     */
    private var result: Boolean = false
    fun runRegistration(receiver: AnkoAsyncContext<RegisterActivity>) {
        val t0 = System.currentTimeMillis()
        try {
            result =  request.sendRequest()
            response.element = result
        } catch (e: Exception) {
            AppLogger.logException(e, "REG - Failure client-1 in registering")
        }
        receiver.uiThread {
            AppLogger.info("REG - register attempted - check results ")
            activity.registerBusy = false
            activity.findViewById<ProgressBar>(R.id.login_progress).visibility = View.GONE
            if (result) {
                AppLogger.info("REG - html result in " + (System.currentTimeMillis() - t0) + " ms")
                if (byEmail) {
                    activity.registerPhaseTwoVisibility(View.VISIBLE)
                } else {
                    activity.continueToCheckPermissions()
                }
            } else {
                // serverRejected separates a refusal by the server from a network or client
                // failure; only the latter also restarts registration.
                if (activity.serverRejected) {
                    activity.notifyAndConfirmErr(R.string.register_failed_reject)
                } else {
                    AppLogger.error("REG - Failure client-2 in registering")
                    activity.notifyAndConfirmErr(R.string.register_failed)
                    activity.startAgain()
                }
            }
        }
    }
}
