// Stand-in for a minified coroutine-library class: holds b, the marker of a reusable continuation that is claimed.
package j5;

public final class j_2 {
    public static final s2.g_2 b = new s2.g_2("REUSABLE_CLAIMED");
}
