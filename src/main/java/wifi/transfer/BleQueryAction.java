/*
 * Runnable that performs one BLE step of the Wi-Fi transfer, chosen by mode, when it is posted.
 * Modes 2 and 4 query the device's hotspot mode and password directly on the BLE manager. Modes 0,
 * 1, 3, 5 and 6 call static transfer-manager steps with that BLE manager. Any other value aborts
 * the transfer.
 */
package wifi.transfer;

import com.lorralia.blesdk.LORRALIABleManager;
import com.lorralia.blesdk.wifi.LORRALIAWifiTransferManager;

public final class BleQueryAction implements Runnable {
    public final int mode;
    public final LORRALIABleManager bleManager;

    public BleQueryAction(LORRALIABleManager bleManager, int mode) {
        this.mode = mode;
        this.bleManager = bleManager;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                LORRALIAWifiTransferManager.prepareWifi(this.bleManager);
                return;
            case 1:
                LORRALIAWifiTransferManager.handleConnect(this.bleManager);
                return;
            case 2:
                this.bleManager.queryWifiHotspotMode();
                return;
            case 3:
                LORRALIAWifiTransferManager.pollHotspot(this.bleManager);
                return;
            case 4:
                this.bleManager.queryWifiHotspotPassword();
                return;
            case 5:
                LORRALIAWifiTransferManager.waitDevice(this.bleManager);
                return;
            case 6:
                LORRALIAWifiTransferManager.sendReadRequest(this.bleManager);
                return;
            // Covers every mode outside 0 to 6, negative values included, so an unknown mode
            // aborts.
            default:
                LORRALIAWifiTransferManager.abortTransfer(this.bleManager);
                return;
        }
    }
}
