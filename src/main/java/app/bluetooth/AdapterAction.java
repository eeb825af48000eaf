/*
 * Answers a permission request for one of four adapter operations, chosen by kind, and reports
 * back once through the ResultCallback. The name branch ignores the granted flag, while the other
 * three send an error carrying the permission name when it is denied. Turning on only launches the
 * system enable request and does not wait for the user's answer. Turning off and device listing
 * call the adapter and manager directly.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import app.channel.ResultCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A PermissionCallback for simple adapter actions with no extra parameters.
 *
 * kind == 0: getAdapterName
 * kind == 1: turnOn
 * kind == 2: turnOff
 * otherwise: getSystemDevices
 */
public final class AdapterAction implements PermissionCallback  {
    /**
     * Selects the branch in onPermissionResult: 0 reads the name, 1 requests enabling, 2 disables,
     * and any other value lists connected devices.
     */
    public final int kind;
    public final BluetoothPlugin plugin;
    public final ResultCallback result;

    public AdapterAction(BluetoothPlugin plugin, ResultCallback result, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.result = result;
    }

    @Override
    public final void onPermissionResult(String permission, boolean granted) {
        switch (kind) {
            case 0:
                String name;
                if (plugin.adapter != null) {
                    name = plugin.adapter.getName();
                }
                else {
                    name = "N/A";
                }
                // Both fallbacks leave a non-null String, so success never receives null: "N/A"
                // when there is no adapter, and an empty string when getName returns null.
                if (name == null) { // name can be null
                    name = "";
                }
                result.success(name);
                break;
            case 1:
                if (!granted) {
                    // The error code is the operation name, and the message embeds the permission
                    // that was refused.
                    result.error("turnOn", String.format("FlutterBluePlus requires %s permission", permission), null);
                    break;
                }
                // The success value reports whether an enable request was launched, not whether
                // Bluetooth is now on. For example, an off adapter gives true as soon as
                // startActivityForResult returns.
                boolean bluetoothWasOff = !plugin.adapter.isEnabled();
                if (bluetoothWasOff) {
                    // turn on bluetooth
                    Intent intent = new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    plugin.activityBinding.activity.startActivityForResult(intent, 1879842617);
                }
                result.success(bluetoothWasOff);
                break;
            case 2:
                if (!granted) {
                    result.error("turnOff", String.format("FlutterBluePlus requires %s permission", permission), null);
                    break;
                }
                // turnedOff starts as true so an adapter that is already off reports success.
                // Otherwise the result is the boolean returned by disable().
                boolean bluetoothWasOn = plugin.adapter.isEnabled();
                boolean turnedOff = true;
                if (bluetoothWasOn) {
                    turnedOff = plugin.adapter.disable();
                }
                result.success(turnedOff);
                break;
            default:
                if (!granted) {
                    result.error("getSystemDevices", String.format("FlutterBluePlus requires %s permission", permission), null);
                    break;
                }
                // Devices currently connected on the GATT profile are each converted with
                // BluetoothPlugin.toMap and returned in a map under the key "devices". An empty
                // list still produces a response.
                List<BluetoothDevice> systemDevices = plugin.bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
                List<HashMap<String, Object>> devList = new ArrayList<>();
                for (BluetoothDevice d : systemDevices) {
                    devList.add(BluetoothPlugin.toMap(d));
                }
                HashMap<String, Object> response = new HashMap<>();
                response.put("devices", devList);
                result.success(response);
                break;
        }
    }
}
