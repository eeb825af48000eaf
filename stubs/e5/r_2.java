// Stand-in for a minified coroutine-library class: a coroutine scope, which carries a context.
package e5;

import o4.i_2;

public class r_2 {
    private final i_2 context;

    public r_2(i_2 context) {
        this.context = context;
    }

    public i_2 g() {
        return context;
    }
}
