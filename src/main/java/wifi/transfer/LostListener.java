/*
 * A single-method hook that the hotspot network callback calls after it has cleared its binding.
 */
package wifi.transfer;

/** Told when the bound hotspot network is lost. */
public interface LostListener {
    void onLost();
}
