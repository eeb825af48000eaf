// Stand-in for a minified coroutine-library class: the platform's coroutine exception handler, which logs the exception.
package f5;

import android.util.Log;

public class b_2 implements coroutines.CoroutineExceptionHandler {
    public void c(coroutines.CoroutineContext context, Throwable exception) {
        Log.e("CoroutineExceptionHandler", "Uncaught exception in " + context, exception);
    }
}
