package app.framing;

import java.util.function.BiFunction;

/**
 * BiFunction that adds two Integer arguments; op selects the operation.
 */
public final class IntAdder implements BiFunction {

    public final int op;

    public IntAdder(int op) {
        this.op = op;
    }

    @Override
    public final Object apply(Object object, Object o2) {
        // Every op value takes the default branch; both arguments must be non-null Integers or the
        // cast and unboxing throw.
        switch (op) {
            default:
                int i = ((Integer) object);
                int j = ((Integer) o2);
                return j + i;
        }
    }
}
