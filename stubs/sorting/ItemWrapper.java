// Stand-in for a library wrapper ordered by its item's rank (SortComparator kind 17).
package sorting;

/** Wraps an item whose int rank orders the wrapper. */
public final class ItemWrapper {
    /** The wrapped item. */
    public static final class Item {
        public final int rank;

        public Item(int rank) {
            this.rank = rank;
        }
    }

    public final Item item;

    public ItemWrapper(Item item) {
        this.item = item;
    }
}
