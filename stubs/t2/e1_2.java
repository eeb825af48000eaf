// Stand-in for a minified collections-library class: an immutable list backed by an array (e is the empty one).
package t2;

import java.util.Objects;

public final class e1_2<E> extends k0_2<E> {
    public static final e1_2<Object> e = new e1_2<>(new Object[0], 0);

    private final Object[] items;
    private final int size;

    e1_2(Object[] items, int size) {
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
