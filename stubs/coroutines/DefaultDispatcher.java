// Stand-in for the coroutine library's default dispatcher.
package coroutines;

public class DefaultDispatcher extends CoroutineDispatcher {
}
