// Stand-in for a coroutine-style continuation that is resumed with an outcome.
package callback;

/** Keeps the outcome it was resumed with. */
public final class ResultConsumer {
    public Object outcome;

    public void accept(Object outcome) {
        this.outcome = outcome;
    }
}
