// Stand-in for a library's reference counter that calls its listener when the count reaches zero.
package refcount;

/** A count of holders; Task kind 8 releases one. */
public final class RefCounter {
    public interface Listener {
        void onDone();
    }

    public int count;
    public final Listener listener;

    public RefCounter(int count, Listener listener) {
        this.count = count;
        this.listener = listener;
    }
}
