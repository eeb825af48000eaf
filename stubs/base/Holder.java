// Stand-in for a library's mutable reference holder.
package base;

/** Holds one value that can be replaced. */
public final class Holder {
    public Object value;

    public Holder(Object value) {
        this.value = value;
    }
}
