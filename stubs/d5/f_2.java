// Stand-in for a minified coroutine-library class: the fold that builds a child coroutine's context from its parent's (kind 1).
package d5;

import java.util.function.BiFunction;

import coroutines.ContextElement;
import coroutines.ContextFold;
import coroutines.CoroutineContext;

public final class f_2 implements BiFunction<Object, Object, Object> {
    /** Only kind 1 occurs: each parent element is added, copyable ones as the child's version. */
    public final int kind;
    /** The child's own context, less the elements already taken into the result. */
    public final kotlin.jvm.internal.Ref.ObjectRef leftover;
    public final boolean newCoroutine;

    public f_2(int kind, kotlin.jvm.internal.Ref.ObjectRef leftover, boolean newCoroutine) {
        this.kind = kind;
        this.leftover = leftover;
        this.newCoroutine = newCoroutine;
    }

    @Override
    public Object apply(Object accumulated, Object element) {
        CoroutineContext result = (CoroutineContext) accumulated;
        if (!(element instanceof ContextFold.Copyable)) {
            return result.plus((CoroutineContext) element);
        }
        CoroutineContext rest = (CoroutineContext) leftover.element;
        Object childElement = rest.get(((ContextElement) element).key);
        if (childElement == null) {
            return result.plus(newCoroutine ? ((ContextFold.Copyable) element).copyForChild() : (CoroutineContext) element);
        }
        // The child's element under the same key replaces the parent's and leaves the leftover.
        leftover.element = rest.fold(ContextElement.EMPTY,
                (kept, other) -> other == childElement ? kept : ((CoroutineContext) kept).plus((CoroutineContext) other));
        return result.plus((CoroutineContext) childElement);
    }
}
