// Stand-in for a library value source that computes its value when asked.
package util;

import java.util.function.Supplier;

/** Yields the supplier's value each time value() is called. */
public final class ValueSource {
    public final Supplier<?> supplier;

    public ValueSource(Supplier<?> supplier) {
        this.supplier = supplier;
    }

    public Object value() {
        return supplier.get();
    }
}
