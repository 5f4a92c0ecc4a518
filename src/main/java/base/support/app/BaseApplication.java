package base.support.app;

import android.app.Application;

/**
 * The Application base of ProsApplication; it adds nothing to android.app.Application.
 */
public class BaseApplication extends Application {
}
