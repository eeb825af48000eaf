// Stand-in for a minified media-library class: its log wrapper (f warns, g reports an error).
package u;

import android.util.Log;

public final class n_2 {
    public static void f(String tag, String message) {
        Log.w(tag, message);
    }

    public static void g(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
