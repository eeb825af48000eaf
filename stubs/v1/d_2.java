// Stand-in for a minified wrapper ordered by its item's b (SortComparator kind 17).
package v1;

/** Wraps an item a whose int b orders the wrapper. */
public final class d_2 {
    /** The wrapped item. */
    public static final class Item {
        public final int b;

        public Item(int b) {
            this.b = b;
        }
    }

    public final Item a;

    public d_2(Item a) {
        this.a = a;
    }
}
