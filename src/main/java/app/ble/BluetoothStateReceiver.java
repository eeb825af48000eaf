/*
 * Turns Bluetooth adapter state broadcasts into a StateRunnable posted to the manager's main
 * handler, so the SDK callback hears of the change on that handler's thread.
 */
package app.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorralia.blesdk.LORRALIABleManager;

/**
 * Listens for Bluetooth adapter state broadcasts and reports on/off changes.
 */
public final class BluetoothStateReceiver extends BroadcastReceiver {
    public final LORRALIABleManager manager;

    public BluetoothStateReceiver(LORRALIABleManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as -1 and, like the turning-on and turning-off states, falls to
        // the default and is ignored.
        int state = intent.getIntExtra(android.bluetooth.BluetoothAdapter.EXTRA_STATE, -1);
        Runnable runnable;
        switch (state) {
            case android.bluetooth.BluetoothAdapter.STATE_ON:
                // StateRunnable treats kind 0 as off and any other kind as on.
                runnable = new StateRunnable(this, 1);
                break;
            case android.bluetooth.BluetoothAdapter.STATE_OFF:
                runnable = new StateRunnable(this, 0);
                break;
            default:
                return;
        }
        manager.mainHandler.post(runnable);
    }
}
