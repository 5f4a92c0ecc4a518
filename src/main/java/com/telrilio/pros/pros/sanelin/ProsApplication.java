/*
 * Sets up the app when the process starts. Cloud clients, folders and logging are set up first,
 * then the shared ProsManager, and last the lifecycle listener, whose callbacks use that manager.
 * Memory-trim levels are logged and passed to the listener before the base class handles them.
 */
package com.telrilio.pros.pros.sanelin;

import app.sync.ProsManager;

import com.telrilio.pros.utils.FileUtils;
import com.telrilio.pros.utils.AppLogger;

public class ProsApplication extends base.support.app.BaseApplication {

    /**
     * Static, so the listener reaches it without an application reference; null until onCreate
     * assigns it.
     */
    public static ProsManager sharedManager;
    private app.storage.batch.BatchQueue lifecycleHandler;

    private void initLifecycleHandler(){
        lifecycleHandler = new ForegroundListener(this, this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app.storage.cloud.AwsClients.init(getApplicationContext());
        FileUtils.initFolders(this);
        AppLogger.start(this);
        AppLogger.debug("ProsApplication created");
        sharedManager = new ProsManager(getApplicationContext());

        // Comes after sharedManager is assigned because the listener's callbacks call methods on
        // it.
        initLifecycleHandler();
    }

    @Override
    public void onTrimMemory(int level) {
        AppLogger.debug("onTrimMemory " + level);
        lifecycleHandler.onTrimMemory(level);
        super.onTrimMemory(level);
    }
}
