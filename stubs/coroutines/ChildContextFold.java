// Stand-in for the coroutine library's fold that builds a child coroutine's context from its parent's.
package coroutines;

import java.util.function.BiFunction;

import kotlin.jvm.internal.Ref;

public final class ChildContextFold implements BiFunction<Object, Object, Object> {
    /** The child's own context, less the elements already taken into the result. */
    public final Ref.ObjectRef leftover;
    public final boolean newCoroutine;

    /** Only kind 1 occurs: each parent element is added, copyable ones as the child's version. */
    public ChildContextFold(int kind, Ref.ObjectRef leftover, boolean newCoroutine) {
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
        // The stub adds the child's element as it stands; kotlinx.coroutines instead adds the
        // parent's copyable element merged with it through mergeForChild.
        return result.plus((CoroutineContext) childElement);
    }
}
