/*
 * Sends one of the two blocking GET requests of the registration flow and saves the step reached.
 * With byEmail it creates a new registration ssid and asks for a code, sending the email and the
 * name; otherwise it sends the stored ssid with the typed code. The response body is URL-decoded
 * and counts as success when it contains the quoted OK token, which sets the saved registration
 * step to 1 or 2. Network errors and rejections both return false, and serverRejected tells them
 * apart.
 */
package com.telrilio.pros.Activities

import android.widget.AutoCompleteTextView
import app.storage.cloud.Endpoints
import android.widget.EditText
import com.telrilio.pros.sanelin.R
import com.telrilio.pros.utils.AppLogger
import java.io.IOException
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder

class RegistrationRequestTask(private val activity: RegisterActivity, private val byEmail: Boolean) {
    /**
     * Does network I/O on the calling thread, so on Android it has to run off the main thread; the
     * views it reads must exist or the !! throws.
     */
    fun sendRequest(): Boolean {
        // reset previous reject
        activity.serverRejected = false
        val url: String
        if (byEmail) {
            val reg_ssid = UserSettings.createRegSsid(activity.applicationContext)
            val etUserName: AutoCompleteTextView? = activity.findViewById(R.id.etUserName)
            // Spaces become underscores before encoding, so the name Ann Lee is sent as Ann_Lee.
            val uname = etUserName!!.text.toString().replace(" ", "_")
            val etUserEmail: AutoCompleteTextView? = activity.findViewById(R.id.etUserEmail)
            url = Endpoints.url("https://registration-api.example/prod/register?oper=get_code&email=") +
                URLEncoder.encode(etUserEmail!!.text.toString(), "UTF-8") +
                "&reg_ssid=" + reg_ssid + "&name=" + URLEncoder.encode(uname, "UTF-8")
        } else {
            val reg_ssid = UserSettings.getRegSsid()
            val etCode: EditText? = activity.findViewById(R.id.register_code)
            val code = etCode!!.text.toString()
            val etUserEmail: AutoCompleteTextView? = activity.findViewById(R.id.etUserEmail)
            url = Endpoints.url("https://registration-api.example/prod/register?oper=register&email=") +
                URLEncoder.encode(etUserEmail!!.text.toString(), "UTF-8") +
                "&reg_ssid=" + reg_ssid + "&code=" + URLEncoder.encode(code, "UTF-8")
        }
        AppLogger.debug("url: $url")
        val body: String
        try {
            body = URL(url).openStream().bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (e: IOException) {
            AppLogger.logException(e, "AWS api gw get failed")
            AppLogger.error( "REG - Failure client-3 in registering")
            return false
        }
        // The body is decoded as URL-encoded text before it is matched.
        val html = URLDecoder.decode(body, "utf-8")
        AppLogger.debug("REG - web report response: $html")
        // A plain substring test: any body containing OK in double quotes counts as accepted.
        if (html.contains("\"OK\"")) {
            if (byEmail) {
                AppLogger.info("REG - code sent by email")
                UserSettings.setRegistrationStep(activity.applicationContext, 1)
            } else {
                AppLogger.info("REG - code confirmed")
                UserSettings.setRegistrationStep(activity.applicationContext, 2)
            }
        } else {
            // failure
            activity.serverRejected = true
            AppLogger.warn("REG - Server rejected registration request")
            AppLogger.error( "REG - Failure client-4 in registering")
            return false
        }
        return true
    }
}
