/*
 * Tells the shared ProsManager and the log when the app moves between background and foreground,
 * through hooks overriding the BatchQueue superclass, which is built with the host Application.
 */
package com.telrilio.pros.pros.sanelin;

import android.app.Application;

import com.telrilio.pros.utils.AppLogger;

class ForegroundListener extends app.storage.batch.BatchQueue {
    final ProsApplication application;

    ForegroundListener(ProsApplication app, Application host) {
        super(host);
        application = app;
    }

    @Override
    protected void onEnterBackground() {
        ProsApplication.sharedManager.enterBackground();
        AppLogger.info("Detected application has entered the background.");
        // Flushes right after the background message so it is written out before the app sits
        // idle.
        AppLogger.flush();
    }

    @Override
    protected void onEnterForeground() {
        AppLogger.info("Detected application has entered foreground.");
        ProsApplication.sharedManager.enterForeground();
    }
}
