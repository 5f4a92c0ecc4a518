package app.storage.batch;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Detects the application going to the background and coming back. The started activities are
 * kept in pending; when the last one stops, a FlushTask is posted, and if no activity has started
 * again when it runs, flush() reports the background.
 */
public abstract class BatchQueue implements Application.ActivityLifecycleCallbacks {
    private static final long FLUSH_DELAY_MS = 700;

    final Set<Activity> pending = new HashSet<>();
    boolean scheduled = false;
    private boolean foreground = false;
    private final Handler handler = new Handler(Looper.getMainLooper());

    protected BatchQueue(Application host) {
        host.registerActivityLifecycleCallbacks(this);
    }

    protected abstract void onEnterBackground();

    protected abstract void onEnterForeground();

    /**
     * The system hides the whole UI at TRIM_MEMORY_UI_HIDDEN: with no activity started, the
     * background is reported at once.
     */
    public void onTrimMemory(int level) {
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN && pending.isEmpty()) {
            scheduled = false;
            flush();
        }
    }

    void flush() {
        if (!foreground) return;
        foreground = false;
        onEnterBackground();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        pending.add(activity);
        scheduled = false;
        if (!foreground) {
            foreground = true;
            onEnterForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        pending.remove(activity);
        if (pending.isEmpty()) {
            scheduled = true;
            handler.postDelayed(new FlushTask(this), FLUSH_DELAY_MS);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
