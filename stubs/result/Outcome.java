// Stand-in for a coroutine library's result wrapper.
package result;

/** Wraps the value a continuation is resumed with. */
public final class Outcome {
    public final Object value;

    public Outcome(Object value) {
        this.value = value;
    }
}
