// Stand-in for the language runtime's base continuation of a suspending block; create(..) makes its first continuation for a receiver and a completion.
package coroutines;

public class BaseContinuation implements Continuation {
    public final Object receiver;
    public final Continuation completion;

    public BaseContinuation(Object receiver, Continuation completion) {
        this.receiver = receiver;
        this.completion = completion;
    }

    public Continuation create(Object receiver, Continuation completion) {
        // Builds an instance here; Kotlin's BaseContinuationImpl throws
        // UnsupportedOperationException unless overridden.
        return new BaseContinuation(receiver, completion);
    }
}
