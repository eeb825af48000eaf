// Stand-in for a minified coroutine-library class: holds b, the marker of a reusable continuation that is claimed.
package j5;

public final class j_2 {
    public static final coroutines.Symbol b = new coroutines.Symbol("REUSABLE_CLAIMED");
}
