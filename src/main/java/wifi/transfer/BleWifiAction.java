/*
 * Runnable that, when posted, has the transfer manager bind to the BLE manager and then run
 * afterQuiet. Mode 0 goes through bindAndRun and every other mode through bindAndRunAlt.
 */
package wifi.transfer;

import com.lorralia.blesdk.LORRALIABleManager;
import com.lorralia.blesdk.wifi.LORRALIAWifiTransferManager;

public final class BleWifiAction implements Runnable {
    public final int mode;
    public final LORRALIAWifiTransferManager manager;
    public final LORRALIABleManager bleManager;
    /**
     * Passed unchanged to the manager; this class never runs it itself.
     */
    public final Runnable afterQuiet;

    public BleWifiAction(LORRALIAWifiTransferManager manager, LORRALIABleManager ble, Runnable afterQuiet, int mode) {
        this.mode = mode;
        this.manager = manager;
        this.bleManager = ble;
        this.afterQuiet = afterQuiet;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.manager.bindAndRun(this.bleManager, this.afterQuiet);
                return;
            default:
                this.manager.bindAndRunAlt(this.bleManager, this.afterQuiet);
                return;
        }
    }
}
