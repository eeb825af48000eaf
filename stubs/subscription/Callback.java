// Stand-in for a library's subscription callback, told when a subscription is released.
package subscription;

/** Told the key of a released subscription. */
public interface Callback {
    void onReleased(Object key);
}
