package unnamed;

import android.app.Application;

/**
 * Base class of the app's Application; MainApplication adds the process start/stop handling.
 */
public class BaseApplication extends Application {
}
