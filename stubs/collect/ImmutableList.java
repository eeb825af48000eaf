// Stand-in for a collections library's immutable list (changes throw) and its factories.
package collect;

import java.util.AbstractList;

public abstract class ImmutableList<E> extends AbstractList<E> {
    /** The first count items of the array, which the list takes over without copying. */
    public static <E> RegularImmutableList<E> asImmutableList(int count, Object[] items) {
        return count == 0 ? (RegularImmutableList<E>) RegularImmutableList.EMPTY
                : new RegularImmutableList<>(items, count);
    }

    public static <E> ImmutableList<E> of(E value) {
        return new RegularImmutableList<>(new Object[]{value}, 1);
    }

    public static <E> RegularImmutableList<E> of(E first, E second) {
        return new RegularImmutableList<>(new Object[]{first, second}, 2);
    }

    /** Grows by half plus one, or to the next power of two that holds minCapacity. */
    public static int expandedCapacity(int oldCapacity, int minCapacity) {
        int capacity = oldCapacity + (oldCapacity >> 1) + 1;
        if (capacity < minCapacity) {
            capacity = Integer.highestOneBit(minCapacity - 1) << 1;
        }
        return capacity < 0 ? Integer.MAX_VALUE : capacity;
    }
}
