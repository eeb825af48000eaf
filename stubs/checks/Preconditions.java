// Stand-in for a library's static check settings.
package checks;

/** Global flags read by the checks (Task kind 2). */
public final class Preconditions {
    public static int flags;
}
