package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.lorralia.blesdk.LORRALIABleDevice;
import com.lorralia.blesdk.LORRALIABleManager;
import com.lorralia.blesdk.SdkTask;
import com.lorralia.blesdk.ota.OTAResponse;
import com.lorralia.blesdk.wifi.LORRALIAWifiTransferManager;

/**
 * GATT event callback. Dispatches BLE results to the appropriate handlers.
 */
public final class GattCallback extends BluetoothGattCallback {
    /**
     * Shared state holder. This callback writes its characteristic fields, queues and flags
     * directly, so they are cleared here on every connect, MTU change and disconnect.
     */
    public final LORRALIABleManager manager;

    public GattCallback(LORRALIABleManager manager) {
        this.manager = manager;
    }

    /**
     * Callback when a new MTU size has been negotiated after connecting with the BLE device.
     * @param gatt BLE GATT client connection
     * @param mtu  negotiated MTU byte size
     * @param status 0 for success, other for GATT error
     */
    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        Log.d("LORRALIA_BLE", "onMtuChanged mtu=" + mtu + " status=" + status);
        // A successful MTU exchange sets the payload size from the agreed MTU; on failure it is the
        // default 20 bytes. Service discovery follows either way.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // The ATT header takes 3 bytes of each packet, so the usable payload is mtu - 3. For
            // the requested 247 that is 244. The floor of 20 matches the default 23-byte MTU, so a
            // smaller reported value never shrinks writes below it.
            manager.mtu = Math.max(20, mtu - 3);

            // Reset GATT characteristics and the notify queue
            manager.commandChar = null;
            manager.indicateChar = null;
            manager.otaFallbackChar = null;
            manager.dataChar = null;
            manager.otaChar = null;
            manager.telinkChar = null;
            manager.telinkNotifyChar = null;
            // Pending notify enables would target characteristics that are about to be replaced.
            // Clearing notifyBusy lets the first enqueue after rediscovery start at once.
            manager.notifyQueue.clear();
            manager.notifyBusy = false;

            // Re-discover services after the MTU change.
            gatt.discoverServices();
        } else {
            manager.mtu = 20;
            gatt.discoverServices();
        }
    }

    /**
     * Callback indicating that the remote services have been discovered.
     * @param gatt Bluetooth GATT client connection
     * @param status 0 for success, other for GATT error
     */
    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
        // On failure no notify enable and no post-discovery task are scheduled, so the link stays
        // without working characteristics.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.e("LORRALIA_BLE", "onServicesDiscovered failed: " + status);
            return;
        }

        // Reset the Telink characteristics
        manager.telinkChar = null;
        manager.telinkNotifyChar = null;

        // Matching is by substring of the lowercased UUID text. If several services carry a match,
        // the one listed later overwrites the earlier one.
        for (BluetoothGattService svc : gatt.getServices()) {
            String svcUuid = svc.getUuid().toString().toLowerCase();

            Log.d("LORRALIA_BLE", "Service: " + svcUuid);
            for (BluetoothGattCharacteristic chr : svc.getCharacteristics()) {
                String uuid = chr.getUuid().toString().toLowerCase();
                Log.d("LORRALIA_BLE", "  Char: " + uuid + " props=0x" + Integer.toHexString(chr.getProperties()));

                // Each characteristic fills at most one field because the else-if chain stops at
                // the first matching fragment, so the order of these checks matters.
                if (uuid.contains("0011202a")) manager.commandChar = chr;       // TX
                else if (uuid.contains("0011203a")) manager.indicateChar = chr;     // RX
                else if (uuid.contains("0011204a")) manager.otaFallbackChar = chr;  // Audio file
                else if (uuid.contains("0011201a")) manager.dataChar = chr;         // Audio record
                else if (uuid.contains("0011206a")) manager.otaChar = chr;          // OTA
                else if (uuid.contains("0c0d2b30") || uuid.equals("00010203-0405-0607-0809-0a0b0c0d2b30")
                        || (svcUuid.equals("00010203-0405-0607-0809-0a0b0c0d1930") && uuid.contains("2b30"))) {
                    // Telink command characteristic
                    manager.telinkChar = chr;
                } else if (uuid.contains("0c0d2b31") || uuid.equals("00010203-0405-0607-0809-0a0b0c0d2b31")) {
                    // Telink response characteristic (notify)
                    manager.telinkNotifyChar = chr;
                }
            }
        }

        Log.d("LORRALIA_BLE", "Services discovered: tx=" + (manager.commandChar != null)
                + " rx=" + (manager.indicateChar != null)
                + " audioFile=" + (manager.otaFallbackChar != null)
                + " audioRecord=" + (manager.dataChar != null)
                + " ota=" + (manager.otaChar != null)
                + " telinkCmd=" + (manager.telinkChar != null));

        // If the standard TX or RX characteristic is missing, try the WiFi UUIDs (ae03/ae02)
        if (manager.commandChar == null || manager.indicateChar == null) {
            // The fallback only fills fields that are still null. The first characteristic in
            // service order containing the fragment wins, since later matches see a non-null
            // field.
            Log.w("LORRALIA_BLE", "Standard UUIDs not found, trying WiFi UUIDs...");
            for (BluetoothGattService svc : gatt.getServices()) {
                for (BluetoothGattCharacteristic chr : svc.getCharacteristics()) {
                    String uuid = chr.getUuid().toString().toLowerCase();
                    if (uuid.contains("ae03") && manager.commandChar == null) {
                        manager.commandChar = chr;
                        Log.d("LORRALIA_BLE", "  WiFi TX: " + uuid);
                    } else if (uuid.contains("ae02") && manager.indicateChar == null) {
                        manager.indicateChar = chr;
                        Log.d("LORRALIA_BLE", "  WiFi RX: " + uuid);
                    }
                }
            }
        }

        // Enable notifications through the queue
        if (manager.indicateChar != null) {
            // Enables go through the queue so only one descriptor write is outstanding at a time,
            // as Android allows a single pending GATT operation. They are written in this order.
            // commandChar and otaChar get no enable.
            manager.enqueueNotifyEnable(gatt, manager.indicateChar);
        }
        if (manager.otaFallbackChar != null) {
            manager.enqueueNotifyEnable(gatt, manager.otaFallbackChar);
        }
        if (manager.dataChar != null) {
            manager.enqueueNotifyEnable(gatt, manager.dataChar);
        }
        if (manager.telinkNotifyChar != null) {
            manager.enqueueNotifyEnable(gatt, manager.telinkNotifyChar);
        }

        // Run the post-discovery task after 1.5 s
        manager.mainHandler.postDelayed(new ManagerTask(this, 1), 1500);
    }

    /**
     * Callback for a characteristic notification that carries its value.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic,
                                        byte[] value) {
        // Newer Android versions call this overload with the value passed in. Empty notifications
        // are dropped so routeNotification never sees a zero-length payload.
        if (value == null || value.length == 0) return;
        String uuid = characteristic.getUuid().toString().toLowerCase();
        manager.routeNotification(uuid, value);
    }

    /**
     * Callback for a characteristic notification; the value is read from the characteristic.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        // Older overload. The value is read from the characteristic object and then gets the same
        // filtering and routing as above.
        byte[] value = characteristic.getValue();
        if (value == null || value.length == 0) return;
        String uuid = characteristic.getUuid().toString().toLowerCase();
        manager.routeNotification(uuid, value);
    }

    /**
     * Connected/disconnected callback.
     * @param gatt used by the manager for device-specific attribute protocol (GATT)
     * @param status 0 for success, other for GATT error
     * @param newState current state of device after connect/disconnect call
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.d("LORRALIA_BLE", "onConnectionStateChange status=" + status + " newState=" + newState);
        // Fields are cleared here as well as after the MTU change, so nothing from a previous link
        // is used before discovery.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Log.d("LORRALIA_BLE", "Connected! Requesting MTU...");
            manager.commandChar = null;
            manager.indicateChar = null;
            manager.otaFallbackChar = null;
            manager.dataChar = null;
            manager.otaChar = null;
            manager.telinkChar = null;
            manager.telinkNotifyChar = null;
            // Asking for 247 allows 244 payload bytes per packet. The device may agree to less,
            // and onMtuChanged uses whatever value comes back.
            gatt.requestMtu(247);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Cancels the pending connect timeout so it cannot fire for a link that is already
            // down.
            manager.mainHandler.removeCallbacks(manager.connectTimeout);
            manager.connecting = false;

            // Remember the OTA-finished flag before clearing state
            final boolean pendingSuccess = manager.otaAllConfirmed;

            // Reset all characteristics
            manager.commandChar = null;
            manager.indicateChar = null;
            manager.otaFallbackChar = null;
            manager.dataChar = null;
            manager.otaChar = null;
            manager.telinkChar = null;
            manager.telinkNotifyChar = null;

            // Queued writes and notify enables are dropped, not replayed. Their busy flags are
            // cleared so a new connection can start operations immediately.
            manager.notifyQueue.clear();
            manager.notifyBusy = false;
            manager.writeQueue.clear();
            manager.writeBusy = false;

            // Reset file download tracking
            manager.resetDownloadState();

            // The device is captured before clearing so the report below still names it. If it was
            // already null, nothing is reported.
            final LORRALIABleDevice savedDevice = manager.connectedDevice;
            manager.connectedDevice = null;

            // Close the connection if the manager still holds one
            if (manager.gatt != null) {
                // Exceptions from close are swallowed so the rest of the disconnect cleanup still
                // runs.
                try { gatt.close(); } catch (Exception e) { /* ignore */ }
                manager.gatt = null;
            }

            // A disconnect after the OTA finished counts as success
            if (pendingSuccess) {
                // Once all OTA packets were confirmed, the link dropping counts as the end of the
                // update: OTA state and its timeout are cleared and SUCCESS is reported. A
                // disconnect before that confirmation skips this path.
                Log.d("LORRALIA_BLE", "Device disconnected after OTA finish, treating as success");
                manager.otaInProgress = false;
                manager.otaFinishing = false;
                manager.otaAllConfirmed = false;
                manager.otaPackets = null;
                manager.mainHandler.removeCallbacks(manager.otaTimeout);
                manager.notifyOtaStatus(OTAResponse.Status.SUCCESS);
                manager.mainHandler.post(new ManagerTask(this, 0));
            } else if (manager.otaInProgress) {
                // A drop before that confirmation fails the update with DEVICE_DISCONNECTED.
                manager.mainHandler.post(new SdkTask(manager, 9, null));
            }

            // Tell the WiFi transfer that the BLE link is gone
            LORRALIAWifiTransferManager wifiMgr = manager.wifiManager;
            if (wifiMgr != null) {
                // The WiFi manager reference is dropped only when onBleLinkLost returns true;
                // otherwise it stays attached.
                if (wifiMgr.onBleLinkLost()) {
                    manager.wifiManager = null;
                }
            }

            // Report the disconnection for the device that was connected
            if (savedDevice != null) {
                // Status 0 is reported as "disconnected"; any other code as error(code). For
                // example, status 8 gives "error(8)".
                final String reason = status == BluetoothGatt.GATT_SUCCESS ? "disconnected" : "error(" + status + ")";
                // Posted rather than called directly, so the report runs after all of the cleanup
                // above has finished.
                manager.mainHandler.post(new CompleteNotifier(this, savedDevice, reason, 0));
            }
        }
    }

    /**
     * Callback reporting the result of a characteristic write operation.
     * @param gatt Bluetooth GATT client connection
     * @param status 0 for success, other for GATT error
     * @param characteristic the characteristic that was written
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status) {
        Log.d("LORRALIA_BLE", "onCharacteristicWrite status=" + status);

        // Any result, success or failure, ends the pending write: the timeout is cancelled and the
        // queue moves on. writeRetries resets only on success, so failures keep their count.
        manager.mainHandler.removeCallbacks(manager.writeTimeout);
        manager.writeBusy = false;

        if (status == BluetoothGatt.GATT_SUCCESS) {
            manager.writeRetries = 0;
        }

        // Drain next queued write
        manager.drainWriteQueue();
    }

    /**
     * Callback reporting the result of a descriptor write operation.
     * @param gatt Bluetooth GATT client connection
     * @param status 0 for success, other for GATT error
     * @param descriptor descriptor contains information about a specific characteristic
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt,
                                  BluetoothGattDescriptor descriptor, int status) {
        Log.d("LORRALIA_BLE", "onDescriptorWrite status=" + status + " desc=" + descriptor.getUuid());
        // Any status ends the current notify enable, so a failed enable does not stall the queue,
        // and the next one is started.
        manager.mainHandler.removeCallbacks(manager.notifyTimeout);
        manager.notifyBusy = false;
        manager.drainNotifyQueue();
    }
}
