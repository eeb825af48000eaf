// Stand-in for a minified coroutine-library class: the dispatchers (a is the default one).
package e5;

public final class y_2 {
    public static final k5.d_2 a = new k5.d_2();
}
