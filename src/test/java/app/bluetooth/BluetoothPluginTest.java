/*
 * Drives the Bluetooth plugin through its method channel on a real activity under Robolectric.
 * call sends a MethodCall from the engine side and idles the main looper, so the plugin's reply is
 * captured before call returns. Calls the plugin makes back to the engine land in the handler
 * registered in start, which collects them into reported in arrival order. The tests cover adapter
 * actions, connection state reports, scan filters and results, and the error replies for a missing
 * permission and a disabled adapter.
 */
package app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.ParcelUuid;

import com.recordingcard.recording_card.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPluginTest {
    private static final String ID = "00:11:22:33:44:55";

    private MainActivity activity;
    private BluetoothManager manager;
    private BluetoothAdapter adapter;
    private BinaryMessenger flutter;
    private final List<MethodCall> reported = new ArrayList<>();

    @Before
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before the activity is built so the plugin's checks pass;
        // the denial test later revokes BLUETOOTH_CONNECT.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        manager = app.getSystemService(BluetoothManager.class);
        adapter = manager.getAdapter();
        adapter.enable();
        // Messages sent on this messenger reach the plugin, and messages the plugin sends on
        // CHANNEL come back to the handler set just below.
        flutter = activity.getFlutterEngine().getDartExecutor().flutterSide;
        // The handler casts each message to MethodCall, so it relies on this messenger delivering
        // decoded calls. It never replies to the plugin.
        flutter.setMessageHandler(BluetoothPlugin.CHANNEL, (message, reply) -> reported.add((MethodCall) message));
    }

    private Object call(String method, Map<String, Object> arguments) {
        return call(flutter, BluetoothPlugin.CHANNEL, method, arguments);
    }

    /** The reply envelope: [value] for success, [code, message, details] for an error. */
    public static Object call(BinaryMessenger flutter, String channel, String method, Map<String, Object> arguments) {
        // The sentinel tells a missing reply apart from a null one: if the plugin has not replied
        // by the end of the idle, the result is "no reply".
        Object[] reply = {"no reply"};
        flutter.send(channel, new MethodCall(method, arguments), r -> reply[0] = r);
        // Runs the work queued on the main looper, including a reply the plugin posts there.
        shadowOf(Looper.getMainLooper()).idle();
        return reply[0];
    }

    public static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Keys and values alternate. An odd argument count throws ArrayIndexOutOfBoundsException,
        // a key that is not a String throws ClassCastException, and a repeated key keeps its last
        // value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static List<Object> ok(Object value) {
        return Collections.singletonList(value);
    }

    @Test
    public void adapterActions() {
        adapter.setName("Recorder host");
        assertEquals(ok("Recorder host"), call("getAdapterName", null));

        BluetoothDevice device = adapter.getRemoteDevice(ID);
        // The shadow manager now lists the device as connected over GATT, which is what
        // getSystemDevices is expected to return, with its id and name.
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        Map<String, Object> listed = args("remoteId", ID, "platformName", device.getName());
        assertEquals(ok(args("devices", Collections.singletonList(listed))), call("getSystemDevices", null));

        assertEquals(ok(true), call("turnOff", null));
        // turnOff disables the adapter before its reply arrives.
        assertFalse(adapter.isEnabled());
        // Turning on only asks the system: the reply says the adapter was off.
        assertEquals(ok(true), call("turnOn", null));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(1879842617, request.requestCode);
    }

    @Test
    public void connectAndDisconnectReportStateChanges() {
        assertEquals(ok(true), call("connect", args("remoteId", ID)));
        // A second connect to the same id while it is pending opens nothing new.
        assertEquals(ok(true), call("connect", args("remoteId", ID)));
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(ID)).getBluetoothGatts();
        // Two connect calls with one id open just a single GATT.
        assertEquals(1, gatts.size());

        shadowOf(gatts.get(0)).notifyConnection(ID);
        // Idling delivers the plugin's state-change call, which was posted to the main looper,
        // into reported.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("OnConnectionStateChanged", reported.get(0).method);
        assertEquals(args("remoteId", ID, "connected", true, "status", 0), reported.get(0).arguments);
        // A connect to an id that is already connected replies false instead of an error.
        assertEquals(ok(false), call("connect", args("remoteId", ID)));

        // The gatt reports the disconnect only when the plugin's disconnect reaches it.
        assertEquals(ok(true), call("disconnect", args("remoteId", ID)));
        assertEquals(args("remoteId", ID, "connected", false, "status", 0), reported.get(1).arguments);
        // After the disconnect report the plugin no longer keeps the GATT in connectedGatts.
        assertTrue(activity.bluetoothPlugin.connectedGatts.isEmpty());
    }

    @Test
    public void scanFiltersAndResults() {
        // The data is given as the hex string "0102" with an empty mask; the filter built from it
        // must hold the bytes {1, 2}.
        List<Object> manufacturerData = Collections.singletonList(new HashMap<>(args("manufacturer_id", 0x0a0b, "data", "0102", "mask", "")));
        assertEquals(ok(true), call("startScan", args("serviceUuids", Collections.singletonList("180D"),
                "names", Collections.singletonList("REC-1"), "manufacturerData", manufacturerData)));
        // One filter is expected per entry, in the order services, names, then manufacturer data,
        // hence indexes 0, 1 and 2.
        List<ScanFilter> filters = shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0).scanFilters();
        // The 16-bit "180D" must be expanded with the standard Bluetooth base UUID.
        assertEquals(ParcelUuid.fromString("0000180d-0000-1000-8000-00805f9b34fb"), filters.get(0).getServiceUuid());
        assertEquals("REC-1", filters.get(1).getDeviceName());
        assertEquals(0x0a0b, filters.get(2).getManufacturerId());
        assertTrue(Arrays.equals(new byte[]{1, 2}, filters.get(2).getManufacturerData()));

        ScanResult found = new ScanResult(adapter.getRemoteDevice(ID), null, -60, 0);
        for (ScanCallback scanCallback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            // Every registered callback gets the same result, so the test does not depend on which
            // one the plugin registered.
            scanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, found);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("OnScanResponse", reported.get(0).method);
        assertEquals(ID, ((Map<?, ?>) reported.get(0).arguments).get("remoteId"));
        assertEquals(-60, ((Map<?, ?>) reported.get(0).arguments).get("rssi"));

        // Connecting stops the running scan.
        call("connect", args("remoteId", ID));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void permissionDeniedAndAdapterOff() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // It stays null while the plugin waits for the permission result, which shows the reply is
        // held until then.
        Object[] reply = {null};
        flutter.send(BluetoothPlugin.CHANNEL, new MethodCall("connect", args("remoteId", ID)), r -> reply[0] = r);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, asked.requestedPermissions[0]);
        assertNull(reply[0]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial answers the held call with an error envelope whose code is the method name and
        // whose details are null.
        assertEquals(Arrays.asList("connect", "FlutterBluePlus requires android.permission.BLUETOOTH_CONNECT for new connection", null), reply[0]);

        adapter.disable();
        // With the adapter off, startScan fails even with null arguments, before any arguments are
        // read.
        assertEquals(Arrays.asList("startScan", "bluetooth must be turned on", null), call("startScan", null));
    }
}
