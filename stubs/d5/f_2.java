// Stand-in for a minified coroutine-library class: the fold that builds a child coroutine's context from its parent's (kind 1).
package d5;

import java.util.function.BiFunction;

import o4.c_2;
import o4.i_2;
import o4.j_2;

public final class f_2 implements BiFunction<Object, Object, Object> {
    /** Only kind 1 occurs: each parent element is added, copyable ones as the child's version. */
    public final int kind;
    /** The child's own context, less the elements already taken into the result. */
    public final x4.j_2 leftover;
    public final boolean newCoroutine;

    public f_2(int kind, x4.j_2 leftover, boolean newCoroutine) {
        this.kind = kind;
        this.leftover = leftover;
        this.newCoroutine = newCoroutine;
    }

    @Override
    public Object apply(Object accumulated, Object element) {
        i_2 result = (i_2) accumulated;
        if (!(element instanceof c_2.Copyable)) {
            return result.n((i_2) element);
        }
        i_2 rest = (i_2) leftover.a;
        Object childElement = rest.h(((j_2) element).key);
        if (childElement == null) {
            return result.n(newCoroutine ? ((c_2.Copyable) element).copyForChild() : (i_2) element);
        }
        // The child's element under the same key replaces the parent's and leaves the leftover.
        leftover.a = rest.k(j_2.a, (kept, other) -> other == childElement ? kept : ((i_2) kept).n((i_2) other));
        return result.n((i_2) childElement);
    }
}
