// Stand-in for a minified language-runtime class: a continuation frame that knows its caller's frame.
package q4;

public class d_2 implements o4.e_2 {
    private final d_2 caller;

    public d_2(d_2 caller) {
        this.caller = caller;
    }

    /** The caller's frame, or null at the outermost one. */
    public d_2 d() {
        return caller;
    }
}
