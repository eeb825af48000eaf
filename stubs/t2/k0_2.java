// Stand-in for a minified collections-library class: an immutable list (changes throw) and its factories.
package t2;

import java.util.AbstractList;
import java.util.Iterator;

public abstract class k0_2<E> extends AbstractList<E> {
    /** A read-only iterator over the empty list. */
    public static final i0_2<Object> b = new i0_2<>(new e1_2<>(new Object[0], 0), 0);

    /** The first count items of the array, which the list takes over without copying. */
    public static <E> e1_2<E> l(int count, Object[] items) {
        return count == 0 ? (e1_2<E>) e1_2.e : new e1_2<>(items, count);
    }

    public static <E> k0_2<E> s(E value) {
        return new e1_2<>(new Object[]{value}, 1);
    }

    public static <E> e1_2<E> t(E first, E second) {
        return new e1_2<>(new Object[]{first, second}, 2);
    }

    @Override
    public Iterator<E> iterator() {
        return new i0_2<>(this, 0);
    }
}
