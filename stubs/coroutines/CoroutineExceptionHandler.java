// Stand-in for the coroutine library's CoroutineExceptionHandler interface: a handler of uncaught coroutine exceptions.
package coroutines;

/**
 * Empty here; kotlinx.coroutines declares handleException on this interface.
 */
public interface CoroutineExceptionHandler {
}
