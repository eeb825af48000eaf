/*
 * Holds one final reference to the transfer manager and has no behavior of its own.
 */
package wifi.transfer;

import com.lorralia.blesdk.wifi.LORRALIAWifiTransferManager;

/** Ties a receiver to the manager that may take over with a fallback. */
public final class WifiSession {
    public final LORRALIAWifiTransferManager manager;

    public WifiSession(LORRALIAWifiTransferManager manager) {
        this.manager = manager;
    }
}
