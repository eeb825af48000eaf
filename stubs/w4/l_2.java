// Stand-in for a minified language-runtime class: a one-argument function.
package w4;

import java.util.function.Function;

public class l_2 {
    private final Function<Object, Object> function;

    public l_2(Function<Object, Object> function) {
        this.function = function;
    }

    public Object b(Object element) {
        return function.apply(element);
    }
}
