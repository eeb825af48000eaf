/*
 * Implements the SDK callback for one controller. Each event updates the controller's connection
 * flags or its lastActivity stamp, then forwards a Kotlin map through dispatchEvent under a fixed
 * event name. Events arrive on the manager's main handler, so these flag changes are ordered with
 * other main-thread work. lastActivity is stamped on connect, device info, file lists and
 * downloads, and FetchRetryTask treats any newer stamp as an answer.
 */
package app.ble2;

import kotlin.collections.MapsKt;

import com.lorralia.blesdk.LORRALIABleCallback;
import com.lorralia.blesdk.LORRALIABleDevice;
import com.lorralia.blesdk.LORRALIABleFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

/** Turns the SDK's events into the controller's state and its events for the Flutter side. */
public final class SdkCallback implements LORRALIABleCallback {
    public final NewGenBleController controller;

    public SdkCallback(NewGenBleController controller) {
        this.controller = controller;
    }

    @Override
    public void onBluetoothStateChanged(boolean enabled) {
        controller.appendLog("bluetooth enabled=" + enabled);
        controller.dispatchEvent("bluetooth_state", MapsKt.mapOf(new Pair("enabled", enabled)));
    }

    @Override
    public void onDeviceFound(LORRALIABleDevice device) {
        // Devices are keyed by address, so a device seen again replaces its earlier entry instead
        // of adding a second one.
        controller.getScannedDevices().put(device.getAddress(), device);
        controller.dispatchEvent("device_found", MapsKt.mapOf(new Pair("device", NewGenBleController.Companion.buildDeviceMap(device))));
    }

    @Override
    public void onConnected(LORRALIABleDevice device) {
        controller.setConnecting(false);
        controller.setGattConnected(true);
        controller.setLastActivity(System.currentTimeMillis());
        // The flags are set first, so onProtocolReady runs with connecting cleared and the link
        // marked up.
        controller.onProtocolReady(device);
    }

    @Override
    public void onDisconnected(LORRALIABleDevice device, String reason) {
        // The same flags releaseConnection clears, without asking the SDK to disconnect again.
        controller.cancelPendingTask();
        controller.setConnecting(false);
        controller.setGattConnected(false);
        controller.setProtocolReady(false);
        controller.setConnectedNotified(false);
        controller.setSyncScheduled(false);
        controller.appendLog("disconnected: " + reason);
        // A drop may come without a device; the event then carries a null address.
        controller.dispatchEvent("disconnected", MapsKt.mapOf(new Pair("address", device != null ? device.getAddress() : null),
                new Pair("reason", reason)));
    }

    @Override
    public void onDeviceInfoUpdated(LORRALIABleDevice device) {
        controller.setLastActivity(System.currentTimeMillis());
        controller.dispatchEvent("device_info", MapsKt.mapOf(new Pair("device", NewGenBleController.Companion.buildDeviceMap(device))));
    }

    @Override
    public void onFileListReceived(List<LORRALIABleFile> files) {
        // FetchRetryTask compares this time with the start of its fetch.
        controller.setLastActivity(System.currentTimeMillis());
        // An empty list is still dispatched, as an empty files entry, so the Flutter side learns
        // that the device holds no files.
        controller.appendLog("file list: " + files.size());
        List<Map<String, Object>> list = new ArrayList<>();
        for (LORRALIABleFile file : files) {
            list.add(controller.buildFileMap(file));
        }
        controller.dispatchEvent("file_list", MapsKt.mapOf(new Pair("files", list)));
    }

    @Override
    public void onDownloadProgress(LORRALIABleFile file, int progress) {
        controller.setLastActivity(System.currentTimeMillis());
        controller.dispatchEvent("download_progress", MapsKt.mapOf(new Pair("name", file.getFileName()),
                new Pair("progress", progress)));
    }

    @Override
    public void onDownloadComplete(LORRALIABleFile file, String localPath) {
        controller.setLastActivity(System.currentTimeMillis());
        controller.appendLog("download complete: " + file.getFileName());
        controller.dispatchEvent("download_complete", MapsKt.mapOf(new Pair("name", file.getFileName()),
                new Pair("localPath", localPath)));
    }
}
