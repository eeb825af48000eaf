// Stand-in for androidx profile installer's handler helper.
package profile;

import android.os.Handler;
import android.os.Looper;

/** Creates handlers (API 28+). */
public final class Handlers {
    /** A handler whose messages are not held back by sync barriers. */
    public static Handler createAsync(Looper looper) {
        return Handler.createAsync(looper);
    }
}
