/*
 * Logs the full stack trace and the message of any uncaught exception under the CRASH tag. It then
 * passes the exception on to the handler that was the process default when this reporter was
 * built, so the normal crash handling still runs.
 */
package com.telrilio.pros.pros.sanelin;

import android.app.Activity;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private Activity activity;
    /**
     * Read when the object is constructed, which in install happens before the default is
     * replaced, so this holds the previous handler rather than this reporter.
     */
    private Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    public CrashReporter(Activity activity) {
        this.activity = activity;
    }

    public static void install(Activity activity) {
        // Skips installing when a reporter is already the default, so repeated calls do not chain
        // reporters and log each crash twice.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(activity));
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        String trace = formatStackTrace(ex);
        Log.e("CRASH", trace);
        Log.e("CRASH", ex.toString());
        defaultHandler.uncaughtException(thread, ex);
    }

    private String formatStackTrace(Throwable ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        String trace = sw.toString();
        pw.close();
        return trace;
    }
}
