// Stand-in for the coroutine library's list of installed platform coroutine exception handlers (PLATFORM).
package coroutines;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ExceptionHandlers {
    /**
     * Fixed here; kotlinx.coroutines loads these handlers through ServiceLoader.
     */
    public static final List<CoroutineExceptionHandler> PLATFORM =
            new CopyOnWriteArrayList<>(List.of(new AndroidExceptionPreHandler()));
}
