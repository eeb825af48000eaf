// Stand-in for a minified language-runtime class: a continuation with a context (b) and its intercepted form (c, made once).
package q4;

public class c_2 extends d_2 {
    public final o4.i_2 b;
    public o4.e_2 c;

    public c_2(d_2 caller, o4.i_2 context) {
        super(caller);
        this.b = context;
    }
}
