// Stand-in for a minified coroutine-library class: attached to an unhandled exception to name the coroutine context it came from.
package j5;

public final class h_2 extends RuntimeException {
    public final transient o4.i_2 context;

    public h_2(o4.i_2 context) {
        super(String.valueOf(context));
        this.context = context;
    }
}
