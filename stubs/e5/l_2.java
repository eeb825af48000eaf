// Stand-in for a minified coroutine-library class: the completed state of a continuation (result, and c the token of a resume that may be repeated).
package e5;

public final class l_2 {
    public final Object result;
    public final Object c;

    public l_2(Object result, Object c) {
        this.result = result;
        this.c = c;
    }
}
