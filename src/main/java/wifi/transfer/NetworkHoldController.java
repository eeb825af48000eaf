/*
 * Keeps a Wi-Fi link usable for a UDP transfer by holding a high-performance WifiLock, a 10-minute
 * partial WakeLock and a registered request for a Wi-Fi network without the internet capability.
 * acquireHold takes the locks and files the request. refreshHold renews the WakeLock and files the
 * request again. ensureHold picks whichever applies, and releaseHold undoes everything. The public
 * entry points are synchronized; the lock and request helpers they call are not.
 */
package wifi.transfer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

public final class NetworkHoldController {
    static final String TAG = "LORRALIA_UDP_KEEP";
    public final Context appContext;
    public final ConnectivityManager connectivity;
    public volatile boolean holding;
    /**
     * Set by the mode 0 NetworkBindCallback on the connectivity callback thread, so it may still
     * be null right after a request is filed.
     */
    public volatile Network heldNetwork;
    public NetworkBindCallback networkCallback;
    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock;

    public NetworkHoldController(Context context) {
        this.appContext = context.getApplicationContext();
        this.connectivity = (ConnectivityManager) this.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public final void unregisterNetwork() {
        if (this.networkCallback != null && this.connectivity != null) {
            try {
                this.connectivity.unregisterNetworkCallback(this.networkCallback);
            } catch (Exception e) {
                Log.w(TAG, "unregisterNetworkCallback: " + e.getMessage());
            }
        }
        // Cleared even when unregistering fails or nothing was registered, so the next
        // requestNetwork starts from an empty slot.
        this.networkCallback = null;
    }

    public final synchronized void acquireHold(Network preferredNetwork) {
        // acquireHold and refreshHold call each other only on opposite values of holding, so the
        // hand-off happens at most once and cannot loop.
        if (this.holding) {
            Log.d(TAG, "acquire: already holding \u2192 refreshHold");
            refreshHold(preferredNetwork);
            return;
        }
        acquireLocks();
        requestNetwork();
        // Set even if requestNetwork failed, so a later refreshHold tries the request again.
        this.holding = true;
        logNetworkComparison(preferredNetwork);
        Log.d(TAG, "acquire done held=" + this.heldNetwork);
    }

    public final synchronized void releaseHold() {
        // Runs whenever any resource remains, even with holding already false, so a partly
        // completed acquire is still cleaned up.
        if (this.holding || this.networkCallback != null || this.wifiLock != null || this.wakeLock != null) {
            unregisterNetwork();
            this.heldNetwork = null;
            releaseLocks();
            this.holding = false;
            Log.d(TAG, "release done");
        }
    }

    public final synchronized void refreshHold(Network preferredNetwork) {
        if (!this.holding) {
            acquireHold(preferredNetwork);
        } else {
            renewWakeLock();
            requestNetwork();
            logNetworkComparison(preferredNetwork);
            Log.d(TAG, "refreshHold done held=" + this.heldNetwork);
        }
    }

    public final synchronized void ensureHold(Network preferredNetwork) {
        if (!this.holding) {
            acquireHold(preferredNetwork);
        } else {
            refreshHold(preferredNetwork);
        }
        Log.d(TAG, "ensureHoldReady bound=" + preferredNetwork + " held=" + this.heldNetwork);
    }

    public final synchronized void renewWakeLock() {
        try {
            if (this.wakeLock != null) {
                // Releasing before acquiring restarts the 600000 ms (10 min) timeout from now.
                if (this.wakeLock.isHeld()) {
                    this.wakeLock.release();
                }
                this.wakeLock.acquire(600000L);
                Log.d(TAG, "WakeLock renewed (10min)");
            }
        } catch (Exception e) {
            Log.w(TAG, "WakeLock renew failed: " + e.getMessage());
        }
    }

    public final void acquireLocks() {
        try {
            WifiManager wm = (WifiManager) this.appContext.getSystemService(Context.WIFI_SERVICE);
            // The WifiLock is created only once, and later calls only re-acquire it if it was
            // dropped. It is not reference-counted, so one release frees it however many times it
            // was acquired.
            if (wm != null && this.wifiLock == null) {
                this.wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "LorraliaUdpTransfer");
                this.wifiLock.setReferenceCounted(false);
                this.wifiLock.acquire();
                Log.d(TAG, "WifiLock HIGH_PERF acquired");
            } else if (this.wifiLock != null && !this.wifiLock.isHeld()) {
                this.wifiLock.acquire();
            }
        } catch (Exception e) {
            Log.w(TAG, "WifiLock acquire failed: " + e.getMessage());
        }
        try {
            PowerManager pm = (PowerManager) this.appContext.getSystemService(Context.POWER_SERVICE);
            if (pm != null && this.wakeLock == null) {
                // Level 1 is PARTIAL_WAKE_LOCK. The 600000 ms timeout lets it lapse on its own
                // unless renewWakeLock is called again.
                this.wakeLock = pm.newWakeLock(1, "lorralia:udp_transfer");
                this.wakeLock.setReferenceCounted(false);
                this.wakeLock.acquire(600000L);
                Log.d(TAG, "WakeLock PARTIAL acquired (10min)");
            } else {
                renewWakeLock();
            }
        } catch (Exception e2) {
            Log.w(TAG, "WakeLock acquire failed: " + e2.getMessage());
        }
    }

    public final void releaseLocks() {
        try {
            if (this.wifiLock != null && this.wifiLock.isHeld()) {
                this.wifiLock.release();
            }
        } catch (Exception e) {
            Log.w(TAG, "WifiLock release: " + e.getMessage());
        }
        // Both fields are nulled even if release threw, so the next acquireLocks builds fresh
        // locks.
        this.wifiLock = null;
        try {
            if (this.wakeLock != null && this.wakeLock.isHeld()) {
                this.wakeLock.release();
            }
        } catch (Exception e2) {
            Log.w(TAG, "WakeLock release: " + e2.getMessage());
        }
        this.wakeLock = null;
    }

    // Requests a Wi-Fi network without the internet capability and keeps it while holding.
    public final void requestNetwork() {
        if (this.connectivity != null) {
            // Dropping the previous callback first keeps at most one request registered by this
            // controller.
            unregisterNetwork();
            NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
            this.networkCallback = new NetworkBindCallback(0, this);
            try {
                this.connectivity.requestNetwork(request, this.networkCallback);
            } catch (Exception e) {
                Log.e(TAG, "requestNetwork failed: " + e.getMessage());
                // On failure no callback stays registered, and heldNetwork keeps its old value.
                this.networkCallback = null;
            }
        }
    }

    public final void logNetworkComparison(Network preferredNetwork) {
        Network held = this.heldNetwork;
        // equal is false whenever preferredNetwork is null.
        Log.d(TAG, "network compare preferredBound=" + preferredNetwork + " held=" + held + " equal=" + (preferredNetwork != null && preferredNetwork.equals(held)));
    }
}
