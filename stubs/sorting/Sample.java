// Stand-in for a library sample with an order and a value (SortComparator kinds 13, 14).
package sorting;

/** A sample: its order and its value. */
public final class Sample {
    public final int order;
    public final float value;

    public Sample(int order, float value) {
        this.order = order;
        this.value = value;
    }
}
