/*
 * Turns each BLE scan result into a device model and hands it to the manager's handler for
 * delivery to the manager's callback. A result is kept only if it has a name, taken from the scan
 * record or else from the device. That name must also contain, ignoring case, one of the manager's
 * whitelist entries; an empty whitelist admits every named device. The manager maps advertised
 * service UUIDs into a type key and label. A scan failure posts a retry task one second later.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import com.lorralia.blesdk.LORRALIABleDevice;
import com.lorralia.blesdk.LORRALIABleManager;

import java.util.ArrayList;
import java.util.List;

/** 把原始的 BLE 广播结果翻译成业务层可消费的设备模型。 */
public final class BleScanCallback extends ScanCallback {

    /**
     * Shared with the posted dispatch and retry tasks, which read its callback and handler.
     */
    public final LORRALIABleManager manager;

    public BleScanCallback(LORRALIABleManager manager) {
        this.manager = manager;
    }

    @Override
    public void onScanResult(int type, ScanResult result) {
        BluetoothDevice device = result.getDevice();
        String name = null;
        ScanRecord record = result.getScanRecord();
        String exceptionMessage = record != null ? result.getScanRecord().getDeviceName() : null;
        // The advertised name wins, and the device's own name is used only when the record is
        // missing or has no name. Devices with neither are dropped here.
        if (exceptionMessage == null || exceptionMessage.isEmpty()) {
            exceptionMessage = device.getName();
        }
        if (exceptionMessage == null || exceptionMessage.isEmpty()) {
            return;
        }
        LORRALIABleManager manager = this.manager;
        manager.getClass();
        if (exceptionMessage.isEmpty()) return;

        // The whitelist is iterated while holding its monitor, so code that locks the same list
        // cannot change it mid-check. For example, whitelist ["ab"] admits "XAB-12" but rejects
        // "Xcd".
        synchronized (manager.scanWhitelist) {
            if (!manager.scanWhitelist.isEmpty()) {
                String lower = exceptionMessage.toLowerCase();
                boolean matched = false;
                for (String target : manager.scanWhitelist) {
                    if (lower.contains(target.toLowerCase())) {
                        matched = true;
                        break;
                    }
                }
                if (!matched) return;
            }
        }
        // The device model gets the name that passed the filter: the advertised one, else the
        // device's own.
        name = exceptionMessage;
        LORRALIABleDevice bleDevice = new LORRALIABleDevice(device, result.getRssi(), name);
        List<String> serviceUuids = new ArrayList<>();
        if (result.getScanRecord() != null) {
            List<ParcelUuid> rawUuids = result.getScanRecord().getServiceUuids();
            if (rawUuids != null && !rawUuids.isEmpty()) {
                for (ParcelUuid uuid : rawUuids) {
                    serviceUuids.add(uuid.getUuid().toString());
                }
            }
        }
        // An empty list is passed when the record has no service UUIDs. A null key or label that
        // comes back is stored as an empty string, so the model never holds null for either.
        KeyValue keyValue = LORRALIABleManager.parseScanFilter(manager, serviceUuids);
        String serviceTypeKey = keyValue.key;
        bleDevice.typeKey = serviceTypeKey == null ? "" : serviceTypeKey;
        String displayLabel = keyValue.value;
        bleDevice.typeLabel = displayLabel == null ? "" : displayLabel;
        // Delivery runs on the manager's handler as DispatchTask kind 0, not on the thread that
        // called this scan callback.
        this.manager.handler.post(new DispatchTask(0, this, bleDevice));
    }

    @Override
    public void onScanFailed(int errorCode) {
        // The error code is not used; a Task of kind 0 is posted to run 1000 ms later.
        manager.handler.postDelayed(new Task(0, this), 1000);
    }
}
