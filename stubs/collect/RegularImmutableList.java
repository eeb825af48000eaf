// Stand-in for a collections library's immutable list backed by an array (EMPTY is the empty one).
package collect;

import java.util.Objects;

public final class RegularImmutableList<E> extends ImmutableList<E> {
    public static final RegularImmutableList<Object> EMPTY = new RegularImmutableList<>(new Object[0], 0);

    private final Object[] items;
    private final int size;

    RegularImmutableList(Object[] items, int size) {
        this.items = items;
        this.size = size;
    }

    @Override
    public E get(int index) {
        return (E) items[Objects.checkIndex(index, size)];
    }

    @Override
    public int size() {
        return size;
    }
}
