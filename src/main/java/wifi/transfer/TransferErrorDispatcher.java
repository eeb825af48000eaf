/*
 * Sends an error message to the transfer manager according to the mode fixed at construction, so
 * one class can serve as any of three error sinks: transfer failure, a log-only handshake send
 * failure, or hotspot error.
 */
package wifi.transfer;

import android.util.Log;

import com.lorralia.blesdk.wifi.LORRALIAWifiTransferManager;

public final class TransferErrorDispatcher {
    public final int mode;
    public final LORRALIAWifiTransferManager manager;

    public TransferErrorDispatcher(LORRALIAWifiTransferManager manager, int mode) {
        this.mode = mode;
        this.manager = manager;
    }

    // Mode 0 reports a transfer failure, mode 1 only logs, any other mode reports a hotspot error.
    public final void dispatchError(String msg) {
        switch (this.mode) {
            case 0:
                this.manager.reportFailure(msg);
                return;
            case 1:
                Log.w("LORRALIA_WIFI_MGR", "UDP handshake send failed: " + msg);
                return;
            default:
                this.manager.reportHotspotError(msg);
                return;
        }
    }
}
