// Stand-in for a minified collections-library class: a read-only iterator over an immutable list.
package t2;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public final class i0_2<E> implements Iterator<E> {
    private final List<E> list;
    private int index;

    public i0_2(List<E> list, int index) {
        this.list = list;
        this.index = index;
    }

    @Override
    public boolean hasNext() {
        return index < list.size();
    }

    @Override
    public E next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return list.get(index++);
    }
}
