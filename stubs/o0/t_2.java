// Stand-in for a minified sample with an order a and a value c (SortComparator kinds 13, 14).
package o0;

/** A sample: its order a and its value c. */
public final class t_2 {
    public final int a;
    public final float c;

    public t_2(int a, float c) {
        this.a = a;
        this.c = c;
    }
}
