// Stand-in for a minified language-runtime class: a pair of a key and a value.
package m4;

public final class b_2 {
    public final Object first;
    public final Object second;

    public b_2(String first, Object second) {
        this.first = first;
        this.second = second;
    }
}
