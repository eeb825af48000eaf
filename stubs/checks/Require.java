// Stand-in for a library's precondition helper: argument and state checks.
package checks;

/** Fails with IllegalArgumentException or IllegalStateException when a requirement does not hold. */
public final class Require {
    public static void argument(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException();
        }
    }

    public static void state(boolean condition) {
        if (!condition) {
            throw new IllegalStateException();
        }
    }
}
