package app.bluetooth;

import java.util.List;

/**
 * Removes the pending entry from the queue and, when granted,
 * continues with the device ids.
 */
public final class DisconnectAction implements PermissionCallback {
    public final BluetoothPlugin plugin;
    public final PermissionCallback nextCallback;
    public final List deviceIds;

    public DisconnectAction(BluetoothPlugin plugin, PermissionCallback callback, List deviceIds) {
        this.plugin = plugin;
        this.nextCallback = callback;
        this.deviceIds = deviceIds;
    }

    @Override
    public final void onPermissionResult(String permission, boolean granted) {
        // remove ourselves from queue
        plugin.disconnectQueue.remove(Integer.valueOf(plugin.pendingDisconnectId));

        if (!granted) {
            // Denial is passed on with the same permission, and no device is disconnected.
            nextCallback.onPermissionResult(permission, false);
            return;
        }

        plugin.disconnectDevices(deviceIds, nextCallback);
    }
}
