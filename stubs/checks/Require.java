// Stand-in for a library's state precondition helper.
package checks;

/** Fails with IllegalStateException when a required state does not hold. */
public final class Require {
    public static void state(boolean condition) {
        if (!condition) {
            throw new IllegalStateException();
        }
    }
}
