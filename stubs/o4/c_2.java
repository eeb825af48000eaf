// Stand-in for minified language-runtime classes: the fold operations over coroutine-context elements (d adds, e adds a child's copy, f tests for copyable).
package o4;

import java.util.function.BiFunction;

public final class c_2 implements BiFunction<Object, Object, Object> {
    /** An element that a child coroutine gets its own copy of. */
    public interface Copyable {
        i_2 copyForChild();
    }

    public static final c_2 d = new c_2(0);
    public static final c_2 e = new c_2(1);
    public static final c_2 f = new c_2(2);

    public final int kind;

    public c_2(int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(Object accumulated, Object element) {
        switch (kind) {
            case 0:
                // The accumulated context plus the element.
                return ((i_2) accumulated).n((i_2) element);
            case 1:
                // The accumulated context plus the element, copied for a child where copyable.
                i_2 added = element instanceof Copyable ? ((Copyable) element).copyForChild() : (i_2) element;
                return ((i_2) accumulated).n(added);
            default:
                // Whether any element so far is copyable.
                return (Boolean) accumulated || element instanceof Copyable;
        }
    }
}
