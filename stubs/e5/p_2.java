// Stand-in for a minified coroutine-library class: a coroutine dispatcher, a context element under ContinuationInterceptor.KEY.
package e5;

public class p_2 extends coroutines.ContextElement implements coroutines.ContinuationInterceptor {
    public p_2() {
        super(coroutines.ContinuationInterceptor.KEY);
    }
}
