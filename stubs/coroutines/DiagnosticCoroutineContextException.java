// Stand-in for the coroutine library's DiagnosticCoroutineContextException: attached to an unhandled exception to name the coroutine context it came from.
package coroutines;

public final class DiagnosticCoroutineContextException extends RuntimeException {
    public final transient CoroutineContext context;

    public DiagnosticCoroutineContextException(CoroutineContext context) {
        // Keeps a stack trace here; kotlinx.coroutines overrides fillInStackTrace to record none.
        super(String.valueOf(context));
        this.context = context;
    }
}
