/*
 * Serves the Bluetooth method channel. onMethodCall turns each call into an action object, and
 * askPermission runs that action once the permission it needs is granted or known to be denied.
 * The action then replies through a ResultReply. Connection state lives in three address-keyed
 * GATT maps, which gattCallback and disconnectDevices read and update. Scan state lives in
 * scanning, scanResults and advertisements, which the single cached ScanCallback fills. Reports to
 * Flutter are posted to the main looper. onAttachedToEngine must run before any call, and
 * activityBinding must be set for permissions to be requested rather than denied.
 */
package app.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import reply.ResultReply;

/**
 * The Bluetooth plugin: takes the adapter, scan and connection calls on its channel, asks for the
 * runtime permission each needs, runs the matching action, and reports scan results and
 * connection changes back on the same channel.
 */
public final class BluetoothPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public static final String CHANNEL = "app.bluetooth/methods";

    /** The activity the plugin asks permissions through and starts the enable request from. */
    public static final class ActivityBinding {
        public final Activity activity;

        public ActivityBinding(Activity activity) {
            this.activity = activity;
        }
    }

    public ActivityBinding activityBinding;
    public Context context;
    public BluetoothManager bluetoothManager;
    public BluetoothAdapter adapter;
    public MethodChannel channel;

    /**
     * Holds GATTs whose connect is still in flight. The first state change for an address removes
     * its entry, whatever the new state is.
     */
    public final Map<String, BluetoothGatt> connecting = new ConcurrentHashMap<>();
    /**
     * Holds GATTs last reported connected, keyed by device address; a disconnect report removes
     * the entry.
     */
    public final Map<String, BluetoothGatt> connectedGatts = new ConcurrentHashMap<>();
    /**
     * Holds GATTs opened for auto-connect. While an address is listed here, a drop leaves its GATT
     * open instead of closing it.
     */
    public final Map<String, BluetoothGatt> autoConnectGatts = new ConcurrentHashMap<>();
    /**
     * Holds a DisconnectAction under pendingDisconnectId, which is the request code askPermission
     * will use if it has to ask.
     */
    public final Map<Integer, PermissionCallback> disconnectQueue = new HashMap<>();
    public int pendingDisconnectId;
    /**
     * Both maps keep only the latest scan data per address; a newer sighting overwrites the older
     * one.
     */
    public final Map<String, ScanResult> scanResults = new HashMap<>();
    public final Map<String, byte[]> advertisements = new HashMap<>();
    public HashMap pendingScanOptions;
    public boolean scanning;

    /**
     * Open permission requests, keyed by request code; each entry is removed when its answer
     * arrives.
     */
    private final Map<Integer, PermissionCallback> permissionRequests = new HashMap<>();
    /**
     * Starts at 1 and only advances when a request is actually sent to the activity.
     */
    private int nextRequestCode = 1;
    private ScanCallback scanCallback;
    /**
     * Channel calls to Flutter must be made on the platform main thread, so sendToFlutter posts
     * through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Runs on a binder thread; the maps it touches are ConcurrentHashMaps.
            String remoteId = gatt.getDevice().getAddress();
            connecting.remove(remoteId);
            boolean connected = newState == BluetoothProfile.STATE_CONNECTED;
            if (connected) {
                connectedGatts.put(remoteId, gatt);
            } else {
                connectedGatts.remove(remoteId);
                // An auto-connect GATT stays open so Android reconnects it.
                if (!autoConnectGatts.containsKey(remoteId)) {
                    // close releases the GATT client, and this object receives no further
                    // callbacks afterwards.
                    gatt.close();
                }
            }
            HashMap<String, Object> state = new HashMap<>();
            state.put("remoteId", remoteId);
            state.put("connected", connected);
            // The GATT status code of the change, where 0 means success.
            state.put("status", status);
            sendToFlutter("OnConnectionStateChanged", state);
        }
    };

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // adapter stays null on a device without the Bluetooth system service.
        adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result engineResult) {
        ResultReply result = new ResultReply(engineResult);
        // Before API 31 there is no connect permission, and askPermission treats null as granted
        // straight away.
        String connect = Build.VERSION.SDK_INT >= 31 ? Manifest.permission.BLUETOOTH_CONNECT : null;
        switch (call.method) {
            case "getAdapterName":
                // AdapterAction kinds 0 to 3 match the four adapter methods in the order listed.
                askPermission(connect, new AdapterAction(this, result, 0));
                break;
            case "turnOn":
                askPermission(connect, new AdapterAction(this, result, 1));
                break;
            case "turnOff":
                askPermission(connect, new AdapterAction(this, result, 2));
                break;
            case "getSystemDevices":
                askPermission(connect, new AdapterAction(this, result, 3));
                break;
            case "connect": {
                // A missing autoConnect argument is null and counts as false.
                Boolean autoConnect = call.argument("autoConnect");
                askPermission(connect, new ConnectAction(this, result, call.argument("remoteId"), Boolean.TRUE.equals(autoConnect)));
                break;
            }
            case "disconnect": {
                // Replies to the disconnect call with true once disconnectDevices has run, or with
                // an error that names the denied permission.
                PermissionCallback done = (permission, granted) -> {
                    if (granted) {
                        result.success(true);
                    } else {
                        result.error("disconnect", String.format("FlutterBluePlus requires %s permission", permission), null);
                    }
                };
                // Read before askPermission advances nextRequestCode, so it equals the code a real
                // request would receive.
                pendingDisconnectId = nextRequestCode;
                DisconnectAction action = new DisconnectAction(this, done, Collections.singletonList(call.argument("remoteId")));
                disconnectQueue.put(pendingDisconnectId, action);
                askPermission(connect, action);
                break;
            }
            case "startScan": {
                Integer scanMode = call.argument("scanMode");
                // Scanning needs BLUETOOTH_SCAN from API 31 and fine location before that.
                String scan = Build.VERSION.SDK_INT >= 31 ? Manifest.permission.BLUETOOTH_SCAN : Manifest.permission.ACCESS_FINE_LOCATION;
                // A copy of the whole argument map, or an empty map when the arguments are not a
                // map.
                HashMap options = call.arguments instanceof Map ? new HashMap((Map) call.arguments) : new HashMap();
                // A missing scanMode falls back to low latency, and each missing filter list
                // becomes an empty list.
                askPermission(scan, new StartScanAction(this, result,
                        scanMode != null ? scanMode : ScanSettings.SCAN_MODE_LOW_LATENCY,
                        listArgument(call, "serviceUuids"), listArgument(call, "remoteIds"), listArgument(call, "names"),
                        listArgument(call, "extraFilters"), listArgument(call, "manufacturerData"),
                        listArgument(call, "serviceData"), options));
                break;
            }
            default:
                // notImplemented makes the Dart caller receive a MissingPluginException.
                result.notImplemented();
        }
    }

    private static List listArgument(MethodCall call, String key) {
        Object value = call.argument(key);
        // Any value that is not a list, including a missing key, gives an empty list.
        return value instanceof List ? (List) value : new ArrayList();
    }

    /**
     * A null permission is one this release does not ask for at run time. Without an activity a
     * missing permission can't be requested and counts as denied.
     */
    public void askPermission(String permission, PermissionCallback callback) {
        // Already granted, or nothing to ask: the callback runs synchronously, before
        // askPermission returns.
        if (permission == null || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onPermissionResult(permission, true);
            return;
        }
        if (activityBinding == null) {
            callback.onPermissionResult(permission, false);
            return;
        }
        // The code is taken before the increment, so the first request gets 1 and the next gets 2.
        int requestCode = nextRequestCode++;
        // Android answers a request made while another is open with no permissions: the answer
        // is reported under the permission asked for.
        permissionRequests.put(requestCode, (answered, granted) -> callback.onPermissionResult(permission, granted));
        // The answer comes back through onRequestPermissionsResult under this requestCode.
        activityBinding.activity.requestPermissions(new String[]{permission}, requestCode);
    }

    /** The activity's answer to a request made by askPermission. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Removing the entry turns a repeated or unknown code into a no-op.
        PermissionCallback callback = permissionRequests.remove(requestCode);
        if (callback != null) {
            // Only one permission is asked per request, so only the first result counts. An empty
            // result, as when the dialog is interrupted, counts as a denial.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // null is passed because the stored callback ignores this argument and reports the
            // permission it was created for.
            callback.onPermissionResult(null, granted);
        }
    }

    /**
     * Disconnects each id: a pending connection is closed at once, an open one when its
     * disconnect is reported. next is then told the permission was granted.
     */
    public void disconnectDevices(List deviceIds, PermissionCallback next) {
        for (Object id : deviceIds) {
            String remoteId = (String) id;
            // The auto-connect mark is dropped first, so the disconnect report that follows makes
            // gattCallback close the GATT instead of keeping it open.
            autoConnectGatts.remove(remoteId);
            BluetoothGatt pending = connecting.remove(remoteId);
            if (pending != null) {
                // No callbacks arrive after close, so a GATT that is still connecting is fully
                // handled here.
                pending.disconnect();
                pending.close();
            }
            BluetoothGatt gatt = connectedGatts.get(remoteId);
            if (gatt != null) {
                // Only disconnect is called here; the close follows when gattCallback receives the
                // disconnected state.
                gatt.disconnect();
            }
        }
        // An empty id list, or ids found in no map, still end in a granted answer; the permission
        // is null before API 31.
        next.onPermissionResult(Build.VERSION.SDK_INT >= 31 ? Manifest.permission.BLUETOOTH_CONNECT : null, true);
    }

    /** A running scan is stopped before a connection is opened. */
    public void prepareConnection() {
        if (!scanning) {
            return;
        }
        // The flag is cleared before stopping, so scanning reads false even when no scanner is
        // available.
        scanning = false;
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            // stopScan identifies the scan by its callback, and scanCallback() always returns the
            // one cached object.
            scanner.stopScan(scanCallback());
        }
    }

    public ScanCallback scanCallback() {
        // Created once and then reused, so every start and stop of a scan sees the same callback
        // object.
        if (scanCallback == null) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    String remoteId = result.getDevice().getAddress();
                    scanResults.put(remoteId, result);
                    // A result without a scan record keeps any advertisement stored earlier for
                    // that address.
                    byte[] advertisement = result.getScanRecord() != null ? result.getScanRecord().getBytes() : null;
                    if (advertisement != null) {
                        advertisements.put(remoteId, advertisement);
                    }
                    HashMap<String, Object> response = toMap(result.getDevice());
                    response.put("rssi", result.getRssi());
                    sendToFlutter("OnScanResponse", response);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // A failure is sent under the same method name as results and is told apart by
                    // carrying only errorCode.
                    scanning = false;
                    HashMap<String, Object> response = new HashMap<>();
                    response.put("errorCode", errorCode);
                    sendToFlutter("OnScanResponse", response);
                }
            };
        }
        return scanCallback;
    }

    private void sendToFlutter(String method, Object arguments) {
        // Posting also keeps messages in the order they were sent.
        mainHandler.post(() -> channel.invokeMethod(method, arguments));
    }

    public void log(int level, String message) {
        // level is one of the android.util.Log priority constants, such as Log.DEBUG.
        Log.println(level, "BluetoothPlugin", message);
    }

    public static HashMap<String, Object> toMap(BluetoothDevice device) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("remoteId", device.getAddress());
        // getName may return null, and from API 31 it needs BLUETOOTH_CONNECT.
        map.put("platformName", device.getName());
        return map;
    }

    /** A 16- or 32-bit UUID is expanded on the Bluetooth base UUID; a full one is returned as is. */
    public static String parseUuid(Object uuid) {
        // Lowercased with the root locale, so 180D becomes 0000180d-0000-1000-8000-00805f9b34fb.
        // Any other length comes back only lowercased.
        String s = ((String) uuid).toLowerCase(Locale.ROOT);
        if (s.length() == 4) {
            return "0000" + s + "-0000-1000-8000-00805f9b34fb";
        }
        if (s.length() == 8) {
            return s + "-0000-1000-8000-00805f9b34fb";
        }
        return s;
    }

    /** Null or empty gives no bytes. */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        // length / 2 rounds down, so an odd trailing digit is ignored: "0aF" gives the single byte
        // 0x0A.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each pair is parsed in base 16 and narrowed to a byte, so ff becomes -1. A pair that
            // is not hex throws NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
