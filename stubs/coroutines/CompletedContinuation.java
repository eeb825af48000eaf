// Stand-in for the coroutine library's CompletedContinuation: the completed state of a continuation (result, and idempotentResume the token of a resume that may be repeated).
package coroutines;

public final class CompletedContinuation {
    public final Object result;
    public final Object idempotentResume;

    public CompletedContinuation(Object result, Object idempotentResume) {
        this.result = result;
        this.idempotentResume = idempotentResume;
    }
}
