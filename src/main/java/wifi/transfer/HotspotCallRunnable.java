/*
 * Wraps one connect result (callback, string value, kind) as a Runnable, so it can be posted to a
 * thread and later handed to WifiHotspotController's static dispatch methods.
 */
package wifi.transfer;

import com.lorralia.blesdk.wifi.WifiHotspotController;

/** Delivers a hotspot connect result on the main thread: kind 1 success(ssid), 0 failure(reason). */
public final class HotspotCallRunnable implements Runnable {
    public final ConnectCallback callback;
    public final String value;
    public final int kind;

    public HotspotCallRunnable(ConnectCallback callback, String value, int kind) {
        this.callback = callback;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1:
                WifiHotspotController.dispatchConnected(this.callback, this.value);
                return;
            // Every kind other than 1, not just 0, goes to the failure dispatch, with value passed
            // on as the reason text.
            default:
                WifiHotspotController.dispatchConnectFailed(this.callback, this.value);
                return;
        }
    }
}
