/*
 * Runs on the manager's main handler and reports one adapter state change to the manager's
 * callback: kind 0 reports off, and every other kind reports on.
 */
package app.ble;

import com.lorralia.blesdk.LORRALIABleCallback;

/**
 * Delivers a Bluetooth adapter on/off change to the SDK callback.
 */
public final class StateRunnable implements Runnable {
    public final int kind;
    public final BluetoothStateReceiver receiver;

    public StateRunnable(BluetoothStateReceiver broadcastReceiver, int i) {
        this.kind = i;
        this.receiver = broadcastReceiver;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // The callback is read when the runnable runs, not when it is built; if none is
                // set then, the change is dropped.
                LORRALIABleCallback callbackOff = this.receiver.manager.callback;
                if (callbackOff != null) {
                    callbackOff.onBluetoothStateChanged(false);
                    return;
                }
                return;
            default:
                LORRALIABleCallback callbackOn = this.receiver.manager.callback;
                if (callbackOn != null) {
                    callbackOn.onBluetoothStateChanged(true);
                    return;
                }
                return;
        }
    }
}
