// Stand-in for the coroutine library's Android exception pre-handler: the platform's coroutine exception handler, which logs the exception.
package coroutines;

import android.util.Log;

public class AndroidExceptionPreHandler implements CoroutineExceptionHandler {
    public void handleException(CoroutineContext context, Throwable exception) {
        // Always logs here; kotlinx.coroutines' pre-handler only forwards to the platform
        // pre-handler, on API 26 and 27.
        Log.e("CoroutineExceptionHandler", "Uncaught exception in " + context, exception);
    }
}
