/*
 * Reads the SDK's connected device when the task runs, not when it is posted, and runs
 * DispatchTask kind 25 with that address on the current thread. The check therefore follows
 * whatever device is connected at that moment.
 */
package app.ble2;

import app.ble.DispatchTask;

import com.lorralia.blesdk.LORRALIABleDevice;
import com.lorralia.blesdk.LORRALIABleManager;

/**
 * Kind 0: after the protocol is ready, checks that the connected device offers the recorder's
 * service (DispatchTask kind 25).
 */
public final class ConnectedCheckTask implements Runnable {
    public final int kind;
    public final NewGenBleController controller;

    public ConnectedCheckTask(int kind, NewGenBleController controller) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public void run() {
        LORRALIABleDevice device = LORRALIABleManager.getInstance().connectedDevice;
        // With no device left there is nothing to check.
        if (device != null) {
            new DispatchTask(25, controller, device.getAddress()).run();
        }
    }
}
