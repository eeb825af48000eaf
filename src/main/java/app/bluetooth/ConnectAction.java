/*
 * Starts a GATT connection to remoteId once the permission answer arrives, and records the
 * resulting BluetoothGatt in the plugin's maps. The checks run in a fixed order: permission,
 * adapter state, a pending connection, then an existing connection. Each failure or duplicate ends
 * with a single callback. A success value of true means an attempt is underway, now or from
 * before, and false means the device is already connected.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Build;

import app.channel.ResultCallback;

public final class ConnectAction implements PermissionCallback {
    public final BluetoothPlugin plugin;
    public final ResultCallback result;
    public final String remoteId;
    public final boolean autoConnect;

    public ConnectAction(BluetoothPlugin plugin, ResultCallback result, String remoteId, boolean autoConnect) {
        this.plugin = plugin;
        this.result = result;
        this.remoteId = remoteId;
        this.autoConnect = autoConnect;
    }

    @Override
    public final void onPermissionResult(String permission, boolean granted) {
        if (!granted) {
            result.error("connect", String.format("FlutterBluePlus requires %s for new connection", permission), null);
            return;
        }
        // check adapter
        boolean adapterOn;
        // Any exception from getState is treated as the adapter being off, so the caller gets the
        // "must be turned on" error instead of a crash.
        try {
            adapterOn = plugin.adapter.getState() == BluetoothAdapter.STATE_ON;
        } catch (Exception e) {
            adapterOn = false;
        }
        if (!adapterOn) {
            result.error("connect", String.format("bluetooth must be turned on"), null);
            return;
        }

        // already connected?
        if (plugin.connecting.get(remoteId) != null) {
            plugin.log(5, "already connecting");
            result.success(true);
            return;
        }
        if (plugin.connectedGatts.get(remoteId) != null) {
            plugin.log(5, "already connected");
            result.success(false);
            return;
        }

        // Reached only after every early return, so rejected or duplicate requests never call
        // prepareConnection.
        plugin.prepareConnection();

        BluetoothDevice device = plugin.adapter.getRemoteDevice(remoteId);

        // connect to device
        BluetoothGatt gatt;

        // On API 23 and later the LE transport is forced; older versions use the three-argument
        // overload, which has no transport parameter.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            gatt = device.connectGatt(plugin.context, autoConnect, plugin.gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(plugin.context, autoConnect, plugin.gattCallback);
        }

        if(gatt == null) {
            result.error("connect", String.format("device.connectGatt returned null"), null);
            return;
        }

        // keep for later
        plugin.connecting.put(remoteId, gatt);
        // autoConnectGatts follows the latest flag: a connect without autoConnect removes any
        // earlier entry for the same id.
        if (autoConnect) {
            plugin.autoConnectGatts.put(remoteId, gatt);
        }
        else {
            plugin.autoConnectGatts.remove(remoteId);
        }
        result.success(true);
    }
}
