// Stand-in for the language runtime's ContinuationImpl: a continuation with a context and its intercepted form (made once).
package coroutines;

public class ContinuationImpl extends CoroutineStackFrame {
    public final CoroutineContext context;
    /**
     * A plain field here; Kotlin's ContinuationImpl fills it lazily through intercepted().
     */
    public Continuation intercepted;

    public ContinuationImpl(CoroutineStackFrame caller, CoroutineContext context) {
        super(caller);
        this.context = context;
    }
}
