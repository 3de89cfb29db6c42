/*
 * Wraps android.util.Log with one fixed tag. tag builds "TAG/sub" names, yet debug, warn and error
 * always log under the bare TAG, and isLoggingEnabled always answers true.
 */
package logging;

import android.util.Log;

/** The app's one logger: every bridge message goes to the "Capacitor" tag. */
public final class LogUtil {
    public static final String TAG = "Capacitor";

    private LogUtil() {}

    public static String tag(String sub) {
        return TAG + "/" + sub;
    }

    public static boolean isLoggingEnabled() {
        return true;
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message, Throwable error) {
        Log.e(TAG, message, error);
    }
}
