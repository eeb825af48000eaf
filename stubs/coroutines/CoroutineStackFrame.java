// Stand-in for the language runtime's CoroutineStackFrame: a continuation frame that knows its caller's frame.
package coroutines;

public class CoroutineStackFrame implements Continuation {
    private final CoroutineStackFrame caller;

    public CoroutineStackFrame(CoroutineStackFrame caller) {
        this.caller = caller;
    }

    /** The caller's frame, or null at the outermost one. */
    public CoroutineStackFrame getCallerFrame() {
        return caller;
    }
}
