// Stand-in for a media player's logging helper, handing on to android.util.Log.
package util;

import android.util.Log;

/** Logs through android.util.Log. */
public final class Logger {
    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
