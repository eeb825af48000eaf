// Stand-in for a library's argument precondition helper.
package util;

/** Fails with IllegalArgumentException when an argument check does not hold. */
public final class CallServiceHelper {
    public static void checkArgument(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException();
        }
    }
}
