package app.ble2;

import com.lorralia.blesdk.LORRALIABleCallback;
import com.lorralia.blesdk.LORRALIABleDevice;
import com.lorralia.blesdk.LORRALIABleFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Turns the SDK's events into the controller's state and its events for the Flutter side. */
public final class SdkCallback implements LORRALIABleCallback {
    public final NewGenBleController controller;

    public SdkCallback(NewGenBleController controller) {
        this.controller = controller;
    }

    @Override
    public void onBluetoothStateChanged(boolean enabled) {
        controller.appendLog("bluetooth enabled=" + enabled);
        Map<String, Object> data = new HashMap<>();
        data.put("enabled", enabled);
        controller.dispatchEvent("bluetooth_state", data);
    }

    @Override
    public void onDeviceFound(LORRALIABleDevice device) {
        controller.getScannedDevices().put(device.getAddress(), device);
        Map<String, Object> data = new HashMap<>();
        data.put("device", NewGenBleController.Companion.buildDeviceMap(device));
        controller.dispatchEvent("device_found", data);
    }

    @Override
    public void onConnected(LORRALIABleDevice device) {
        controller.setConnecting(false);
        controller.setGattConnected(true);
        controller.setLastActivity(System.currentTimeMillis());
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
        Map<String, Object> data = new HashMap<>();
        data.put("address", device != null ? device.getAddress() : null);
        data.put("reason", reason);
        controller.dispatchEvent("disconnected", data);
    }

    @Override
    public void onDeviceInfoUpdated(LORRALIABleDevice device) {
        controller.setLastActivity(System.currentTimeMillis());
        Map<String, Object> data = new HashMap<>();
        data.put("device", NewGenBleController.Companion.buildDeviceMap(device));
        controller.dispatchEvent("device_info", data);
    }

    @Override
    public void onFileListReceived(List<LORRALIABleFile> files) {
        // FetchRetryTask compares this time with the start of its fetch.
        controller.setLastActivity(System.currentTimeMillis());
        controller.appendLog("file list: " + files.size());
        List<Map<String, Object>> list = new ArrayList<>();
        for (LORRALIABleFile file : files) {
            list.add(controller.buildFileMap(file));
        }
        Map<String, Object> data = new HashMap<>();
        data.put("files", list);
        controller.dispatchEvent("file_list", data);
    }

    @Override
    public void onDownloadProgress(LORRALIABleFile file, int progress) {
        controller.setLastActivity(System.currentTimeMillis());
        Map<String, Object> data = new HashMap<>();
        data.put("name", file.getFileName());
        data.put("progress", progress);
        controller.dispatchEvent("download_progress", data);
    }

    @Override
    public void onDownloadComplete(LORRALIABleFile file, String localPath) {
        controller.setLastActivity(System.currentTimeMillis());
        controller.appendLog("download complete: " + file.getFileName());
        Map<String, Object> data = new HashMap<>();
        data.put("name", file.getFileName());
        data.put("localPath", localPath);
        controller.dispatchEvent("download_complete", data);
    }
}
