// Stand-in for the language runtime's fold operations over coroutine-context elements (PLUS adds, PLUS_COPY_FOR_CHILD adds a child's copy, HAS_COPYABLE tests for copyable).
package coroutines;

import java.util.function.BiFunction;

public final class ContextFold implements BiFunction<Object, Object, Object> {
    /** An element that a child coroutine gets its own copy of. */
    public interface Copyable {
        CoroutineContext copyForChild();
    }

    public static final ContextFold PLUS = new ContextFold(0);
    public static final ContextFold PLUS_COPY_FOR_CHILD = new ContextFold(1);
    public static final ContextFold HAS_COPYABLE = new ContextFold(2);

    public final int kind;

    public ContextFold(int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(Object accumulated, Object element) {
        switch (kind) {
            case 0:
                // The accumulated context plus the element.
                return ((CoroutineContext) accumulated).plus((CoroutineContext) element);
            case 1:
                // The accumulated context plus the element, copied for a child where copyable.
                CoroutineContext added = element instanceof Copyable ? ((Copyable) element).copyForChild()
                        : (CoroutineContext) element;
                return ((CoroutineContext) accumulated).plus(added);
            default:
                // Whether any element so far is copyable.
                return (Boolean) accumulated || element instanceof Copyable;
        }
    }
}
