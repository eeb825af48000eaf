// Stand-in for a minified language-runtime class: the error for a late-initialised property read before it is set.
package m4;

public class g_2 extends RuntimeException {
    public g_2(String message) {
        super(message);
    }
}
