// Stand-in for a minified coroutine-library class: a coroutine scope, which carries a context.
package e5;

import coroutines.CoroutineContext;

public class r_2 {
    private final CoroutineContext context;

    public r_2(CoroutineContext context) {
        this.context = context;
    }

    public CoroutineContext g() {
        return context;
    }
}
