/*
 * Fetches the URL with a plain stream read and URL-decodes the whole body as UTF-8. The decoded
 * body is then reduced to one of three strings. Only IOException is caught here, which also covers
 * a malformed URL. A decoding error such as a bad percent escape propagates to the caller.
 */
package app.sync

import com.telrilio.pros.utils.AppLogger
import java.io.BufferedReader
import java.io.IOException
import java.net.URL
import java.net.URLDecoder

/**
 * Sync request logic.
 * Sends the synch request to the server, waits for the reply and maps it to "OK", "nop" or "ERR".
 */
internal object ReportSender : Function1<String, String> {

    override fun invoke(url: String): String {
        var result: String
        val allText: String

        try {
            val requestUrl = URL(url)
            allText = requestUrl.openStream().bufferedReader().use(BufferedReader::readText)
        } catch (ex: IOException) {
            AppLogger.logException(ex, "Synch-http AWS api gw get synch failed $url")
            AppLogger.error("Synch-http - Failure client-3 in synch")
            return "ERR"
        }

        result = URLDecoder.decode(allText, "utf-8")
        AppLogger.debug("Synch-http - web report response: $result")

        // "OK" in quotes is tested first, so a body holding both tokens counts as "OK". A body
        // with neither, including an empty one, maps to "ERR".
        if (result.contains("\"OK\"")) {
            result = "OK"
        } else if (result.contains("\"nop\"")) {
            result = "nop"
        } else {
            AppLogger.warn("Synch-http - Server rejected synch request $result")
            AppLogger.error("Synch-http - Failure client-4 in synch")
            result = "ERR"
        }
        return result
    }
}
