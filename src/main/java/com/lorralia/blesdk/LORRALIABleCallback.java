/*
 * Callback interface the SDK calls for adapter, scan, connection, device-state, file-list and
 * download events.
 */
package com.lorralia.blesdk;

import java.util.List;

/**
 * SDK events, delivered on the manager's main handler.
 */
public interface LORRALIABleCallback {
    void onBluetoothStateChanged(boolean enabled);

    /**
     * SdkCallback keys devices by address, so a repeated report updates an entry rather than
     * duplicating it.
     */
    void onDeviceFound(LORRALIABleDevice device);

    /**
     * The link is up and the device answered the handshake.
     */
    void onConnected(LORRALIABleDevice device);

    /**
     * The link dropped; reason is "disconnected" or "error(n)" with the GATT status.
     */
    void onDisconnected(LORRALIABleDevice device, String reason);

    /**
     * A notification changed the connected device's state (battery, storage, recording, ...).
     */
    void onDeviceInfoUpdated(LORRALIABleDevice device);

    void onFileListReceived(List<LORRALIABleFile> files);

    /**
     * progress is 0-100.
     */
    void onDownloadProgress(LORRALIABleFile file, int progress);

    void onDownloadComplete(LORRALIABleFile file, String localPath);
}
