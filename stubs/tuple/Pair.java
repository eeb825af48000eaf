// Stand-in for a language runtime's pair of two values.
package tuple;

/** Two values, used as a map entry by MapUtil.mapOf. */
public final class Pair {
    public final Object first;
    public final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
