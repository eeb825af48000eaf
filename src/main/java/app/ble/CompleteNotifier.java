/*
 * Carries one report to be run later. run picks a target by kind, casts owner, subject and detail
 * to that kind's types, and calls the target. Kind 0 goes to the SDK callback held by a
 * GattCallback's manager. Kind 12 goes to a TransferErrorDispatcher's manager. Every other kind
 * goes to the controller's listener. A null callback or listener drops the report without notice,
 * and a kind paired with objects of other types fails with ClassCastException.
 */
package app.ble;

import app.ble2.NewGenBleController;
import app.bridge.BleListener;

import com.lorralia.blesdk.LORRALIABleCallback;
import com.lorralia.blesdk.LORRALIABleDevice;
import com.lorralia.blesdk.LORRALIABleFile;

import java.util.Map;

import wifi.transfer.TransferErrorDispatcher;

/** Posted completion reports; kind selects what owner, subject and detail are. */
public final class CompleteNotifier implements Runnable {
    public final Object owner;
    public final Object subject;
    public final Object detail;
    public final int kind;

    public CompleteNotifier(Object owner, Object subject, Object detail, int kind) {
        this.owner = owner;
        this.subject = subject;
        this.detail = detail;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Any kind other than 0 and 12 falls to the default branch, so a new kind needs its own
        // case or it is handled as a controller event.
        switch (kind) {
            case 0: {
                // GATT link dropped: reports the device that was connected with its reason.
                LORRALIABleCallback callback = ((GattCallback) owner).manager.callback;
                if (callback != null) {
                    callback.onDisconnected((LORRALIABleDevice) subject, (String) detail);
                }
                break;
            }
            case 12:
                // Wi-Fi transfer finished: the whole file is on disk at detail.
                ((TransferErrorDispatcher) owner).manager.onFileReceived((LORRALIABleFile) subject, (String) detail);
                break;
            default: {
                // kind 16: controller event for the Flutter side.
                BleListener listener = ((NewGenBleController) owner).getListener();
                if (listener != null) {
                    // The cast to the event map is unchecked, so a map holding other value types
                    // only fails where a value is read.
                    listener.onEvent((String) subject, (Map<String, Object>) detail);
                }
                break;
            }
        }
    }
}
