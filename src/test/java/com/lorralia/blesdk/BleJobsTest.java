/*
 * Exercises the BLE manager through MainActivity's method channel and event stream, and through
 * the manager's own public calls, against a RecorderDevice installed into Robolectric's Bluetooth
 * shadows. setUp resets the manager singleton by reflection, writes the two recording files the
 * device serves, starts the activity and registers a Flutter-side handler that collects every
 * event map. call sends a method call and returns the reply envelope, while idle advances the main
 * looper's clock. Timing checks are therefore written as sums of idle steps in milliseconds.
 * OtaUpdateTest reuses the static call, idle and connect.
 */
package com.lorralia.blesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.os.Looper;

import app.ble.DelayedCheckTask;
import app.ble2.SdkCallback;

import com.recordingcard.recording_card.MainActivity;

import device.RecorderDevice;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The BLE jobs as the app's channel and the SDK's public calls run them, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BleJobsTest {
    /**
     * These file names come back unchanged in file_list, in download events and in local paths.
     */
    static final String FIRST = "20240501093000.opus";
    static final String SECOND = "20240502101500.opus";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    Application app;
    RecorderDevice device;
    LORRALIABleManager ble;
    DartExecutor dart;
    byte[] firstBytes;
    /**
     * Every event map the app sends on EVENTS, in arrival order; last, count-style filters and
     * events.clear() work on it.
     */
    final List<Map<String, Object>> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The manager is a singleton held in a static field. Clearing the field makes getInstance
        // build a fresh manager, so the whitelist, gatt and flags of an earlier test cannot leak
        // into this one.
        Field instance = LORRALIABleManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ble = LORRALIABleManager.getInstance();
        app = RuntimeEnvironment.getApplication();
        // Granted before the activity starts, so every permission check on scan or connect sees
        // them as granted.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        File dir = tmp.newFolder("recordings");
        firstBytes = new byte[5000];
        // Seeded content lets the downloaded copy be compared byte for byte. The two sizes add up
        // to 5000 + 700 = 5700, the storageUsed value asserted later.
        new Random(7).nextBytes(firstBytes);
        Files.write(new File(dir, FIRST).toPath(), firstBytes);
        Files.write(new File(dir, SECOND).toPath(), new byte[700]);
        device = RecorderDevice.install(app, dir);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
        // Each EVENTS message is a list whose first element is the event map; the handler keeps
        // that map.
        dart.flutterSide.setMessageHandler(MainActivity.EVENTS, (message, reply) -> events.add((Map<String, Object>) ((List<?>) message).get(0)));
        // Sends the EventChannel listen call, as Dart does, so the app starts sending events.
        dart.flutterSide.send(MainActivity.EVENTS, new MethodCall("listen", null), null);
    }

    List<?> call(String method, Object... keysAndValues) {
        return call(dart, method, keysAndValues);
    }

    /** The reply envelope: [value], [code, message, details] or null. */
    public static List<?> call(DartExecutor dart, String method, Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        // Arguments come as alternating key, value pairs: call(dart, "connect", "address", a)
        // builds {address: a}. An odd count throws when it reads i + 1.
        for (int i = 0; i < keysAndValues.length; i += 2) args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        Object[] reply = new Object[1];
        // The callback stores the reply. It is returned right after send, so the result is null
        // unless the handler answers before send returns.
        dart.flutterSide.send(MainActivity.CHANNEL, new MethodCall(method, args), r -> reply[0] = r);
        return (List<?>) reply[0];
    }

    public static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task due by then; the tests'
        // timings are sums of these steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Data of the last event of that name, or null. */
    Map<String, Object> last(String event) {
        Map<String, Object> found = null;
        for (Map<String, Object> e : events) {
            // A later match overwrites found, so the newest event wins.
            if (event.equals(e.get("event"))) found = (Map<String, Object>) e.get("data");
        }
        return found;
    }

    /**
     * Counts exact matches in the device's log, so a repeated write shows up as a count above 1.
     */
    int count(String entry) {
        int n = 0;
        for (String s : device.log) if (s.equals(entry)) n++;
        return n;
    }

    void connect() {
        connect(dart, device);
    }

    /** init, scan and connect to the device through the app's channel. */
    public static void connect(DartExecutor dart, RecorderDevice device) {
        call(dart, "init");
        call(dart, "startScan");
        // A short idle between scan and connect lets the scan results arrive before connect is
        // called.
        idle(10);
        call(dart, "connect", "address", device.device.getAddress());
        // 3000 ms covers the time sync that is due 2.5 s after connect, so callers find the link
        // fully up.
        idle(3000);
    }

    @Test
    public void scanReportsNamedDevicesThatPassTheWhitelistAndRestartsAfterAFailure() {
        call("init");
        assertEquals(List.of(true), call("startScan"));
        idle(10);
        Map<String, Object> found = (Map<String, Object>) last("device_found").get("device");
        assertEquals("LORRALIA_5A3C", found.get("name"));
        // The manager keeps scanned devices by address, each typed with the lorralia key and
        // label.
        LORRALIABleDevice scanned = ((SdkCallback) ble.callback).controller.getScannedDevices().get(device.device.getAddress());
        assertEquals("lorralia", scanned.typeKey);
        assertEquals("LORRALIA", scanned.typeLabel);
        // A device with no name is dropped.
        new RecorderDevice("", "C0:FF:EE:00:00:01", tmp.getRoot(), BluetoothAdapter.getDefaultAdapter())
                .advertise(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        idle(10);
        // There is still exactly one device_found, so the nameless advertisement was dropped.
        assertEquals(1, events.stream().filter(e -> "device_found".equals(e.get("event"))).count());

        // A whitelist holding only "other" hides the device. Adding "lorralia_5a", a lowercase
        // part of the name LORRALIA_5A3C, lets it through again, so matching ignores case.
        ble.scanWhitelist.add("other");
        events.clear();
        call("startScan");
        idle(10);
        assertNull(last("device_found"));
        ble.scanWhitelist.add("lorralia_5a");
        call("startScan");
        idle(10);
        assertNotNull(last("device_found"));

        // stopScan comes first so the restart can be observed. After the failure no scan is active
        // at 999 ms, and one is active at 1000 ms.
        ble.stopScan();
        ble.scanCallback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        idle(999);
        assertTrue(activeScans().isEmpty());
        idle(1);
        assertTrue(activeScans().contains(ble.scanCallback));
    }

    Set<ScanCallback> activeScans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    @Test
    public void bluetoothOnAndOffReachTheApp() {
        call("init");
        // Of the three states sent here, only STATE_ON reports enabled as true; TURNING_ON still
        // reports false.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle(10);
        assertEquals(false, last("bluetooth_state").get("enabled"));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
        idle(10);
        assertEquals(false, last("bluetooth_state").get("enabled"));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle(10);
        assertEquals(true, last("bluetooth_state").get("enabled"));
    }

    @Test
    public void connectRunsTheLinkSequenceAndEachDropIsReported() {
        connect();
        assertEquals(device.device.getAddress(), ((Map<?, ?>) last("connected").get("device")).get("address"));
        assertTrue(ble.isConnected());
        assertEquals(244, ble.mtu);
        // Notify enables one at a time in GattCallback's order, then the handshake, the time sync and the file list.
        assertEquals(List.of("enable " + RecorderDevice.RX, "enable " + RecorderDevice.AUDIO_FILE,
                "enable " + RecorderDevice.RECORD, "55aa0101"), device.log.subList(0, 4));
        // Only the prefix of the time sync write is fixed. The clock it sets follows the current
        // time and is checked to within 60 s below.
        assertTrue(device.log.get(4).startsWith("125b0100"));
        assertEquals("55aa0103", device.log.get(5));
        // device.clock is in seconds, so it is compared with currentTimeMillis / 1000.
        assertTrue(Math.abs(device.clock - System.currentTimeMillis() / 1000) < 60);

        // No scan restart while a link is up, and the connect timeout (15 s) was cancelled.
        ble.scanCallback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        // 3000 ms from connect plus these 13000 ms reach 16 s, past both the 15 s connect timeout
        // and a 1 s scan restart, yet neither a scan nor a disconnected event appears.
        idle(13000);
        assertTrue(activeScans().isEmpty());
        assertNull(last("disconnected"));

        // Kept so its closure can be checked after ble.gatt has been cleared.
        BluetoothGatt gatt = ble.gatt;
        device.dropLink(8);
        idle(10);
        assertEquals("error(8)", last("disconnected").get("reason"));
        assertEquals(device.device.getAddress(), last("disconnected").get("address"));
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(ble.gatt);
        assertNull(ble.connectedDevice);
        // With no link, fileList replies with the error envelope, whose first element is the code
        // not_connected.
        assertEquals("not_connected", call("fileList").get(0));

        call("connect", "address", device.device.getAddress());
        idle(3000);
        assertTrue(ble.isConnected());
        gatt = ble.gatt;
        // After disconnect, the link is closed within 1100 ms and reported with the reason
        // "disconnected".
        call("disconnect");
        idle(1100);
        assertEquals("disconnected", last("disconnected").get("reason"));
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(ble.isConnected());

        // Connected at 2.5 s, the device then offers no LORRALIA service (its gatt's services swapped
        // and discovered again): the check at 3.2 s fails the connection.
        call("connect", "address", device.device.getAddress());
        idle(3000);
        shadowOf(ble.gatt).removeDiscoverableService(ble.gatt.getService(RecorderDevice.SERVICE));
        shadowOf(ble.gatt).addDiscoverableService(new BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), 0));
        // Discovery reruns on the changed gatt. 300 ms later, 3.3 s after connect, the 3.2 s check
        // has already failed the link.
        ble.gatt.discoverServices();
        idle(300);
        assertEquals(device.device.getAddress(), last("connect_failed").get("address"));
        assertFalse(ble.isConnected());
    }

    @Test
    public void connectNotifyWriteAndTimeSyncTimeouts() {
        device.connectable = false;
        call("init");
        call("startScan");
        idle(10);
        call("connect", "address", device.device.getAddress());
        // The connect is refused by the device. There is no disconnected event 15.9 s after the
        // call, and by 16.1 s one arrives with reason error(257).
        idle(15900);
        assertNull(last("disconnected"));
        idle(200);
        assertEquals("error(257)", last("disconnected").get("reason"));
        assertNull(ble.gatt);

        // A hung device: each notify enable waits out its 1 s, then the next starts.
        device.connectable = true;
        // A frozen device answers nothing, so every step waits out its timeout.
        device.frozen = true;
        call("connect", "address", device.device.getAddress());
        idle(100);
        // At 100 ms only the first notify enable has gone out; at 1100 ms the second has started.
        assertEquals(List.of("enable " + RecorderDevice.RX), device.log);
        idle(1000);
        assertEquals("enable " + RecorderDevice.AUDIO_FILE, device.log.get(1));
        idle(500);
        // At 1600 ms the third log entry is the handshake write.
        assertEquals("55aa0101", device.log.get(2));
        // The handshake gets no response: the time sync (due at 2.5 s) waits out its 2 s write
        // timeout, and with no acknowledgement the device is never reported connected.
        idle(1800);
        // At 3400 ms the log has four entries; at 3600 ms the fifth is the time sync write. 2 s
        // later there is still no connected event.
        assertEquals(4, device.log.size());
        idle(200);
        assertTrue(device.log.get(4).startsWith("125b01"));
        idle(2000);
        assertNull(last("connected"));
        assertFalse(ble.awaitingTimeSync);
        // While the acknowledgement is missing, fileList is refused with protocol_not_ready.
        assertEquals("protocol_not_ready", call("fileList").get(0));
    }

    @Test
    public void writesGoOutInOrderAndRefusedOnesAreDroppedAfterThreeRetries() {
        connect();
        // start marks where this test's writes begin in the log.
        int start = device.log.size();
        ble.fetchFileList();
        ble.pauseSyncFile(true);
        ble.pauseSyncFile(false);
        idle(100);
        // Three calls produce three writes, in call order: fetch, pause on, pause off.
        assertEquals(List.of("55aa0103", "55aa010401", "55aa010400"), device.log.subList(start, device.log.size()));

        // While writes are refused as busy, pause(true) is retried and then dropped within 350 ms.
        // Once writes succeed, only pause(false) goes out, and pause on appears once, from the
        // first round.
        shadowOf(ble.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        ble.pauseSyncFile(true);
        idle(350);
        shadowOf(ble.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        ble.pauseSyncFile(false);
        idle(100);
        assertEquals("55aa010400", device.log.get(device.log.size() - 1));
        assertEquals(1, count("55aa010401"));
    }

    @Test
    public void notificationsUpdateTheDeviceAndTheFileListArrivesWithRetry() throws InterruptedException {
        connect();
        Map<?, ?> info = (Map<?, ?>) last("device_info").get("device");
        assertEquals(80, info.get("battery"));
        assertEquals("SNC0FFEE005A3C", info.get("sn"));
        assertEquals("1.2.0", info.get("firmware"));
        // 5700 is the sum of the two files written in setUp: 5000 + 700.
        assertEquals(5700L, info.get("storageUsed"));
        assertEquals(true, info.get("supportsWifi"));
        List<Map<String, Object>> files = (List<Map<String, Object>>) last("file_list").get("files");
        assertEquals(2, files.size());
        assertEquals(FIRST, files.get(0).get("name"));
        assertEquals(5000L, files.get(0).get("size"));
        assertEquals(2, files.get(0).get("durationSec"));
        assertEquals("2024-05-01 09:30:00", files.get(0).get("createTime"));
        // Neither file has been downloaded yet.
        assertEquals(false, files.get(0).get("downloaded"));

        // The first fetch is refused by the stack; FetchRetryTask asks again 2.5 s later. Its check
        // compares wall-clock times, so some real time passes after the last event.
        events.clear();
        Thread.sleep(5);
        shadowOf(ble.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        // fileList still replies [true] although its write is refused. The retry finds writes
        // succeeding: no file_list at 2.4 s, and one by 2.6 s (400 + 2000 + 200 ms).
        assertEquals(List.of(true), call("fileList"));
        idle(400);
        shadowOf(ble.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        idle(2000);
        assertNull(last("file_list"));
        idle(200);
        assertEquals(2, ((List<?>) last("file_list").get("files")).size());
    }

    @Test
    public void downloadSavesTheFile() throws Exception {
        connect();
        // An unknown name is refused with the file_not_found code and starts nothing.
        assertEquals("file_not_found", call("download", "name", "nope.opus").get(0));
        assertEquals(List.of(true), call("download", "name", FIRST));
        idle(600);
        Map<String, Object> done = last("download_complete");
        assertEquals(FIRST, done.get("name"));
        // The file is saved in the recordings folder under the app's files directory, with the
        // device's file name.
        assertEquals(new File(new File(app.getFilesDir(), "recordings"), FIRST).getAbsolutePath(), done.get("localPath"));
        assertArrayEquals(firstBytes, Files.readAllBytes(new File((String) done.get("localPath")).toPath()));
        assertTrue(ble.isDownloaded(FIRST));
        assertEquals(100, last("download_progress").get("progress"));

        // A drop mid-download leaves only the part file.
        call("download", "name", SECOND);
        // 15 ms in, the link drops during the transfer. The data stays in localPath + ".part" and
        // the file is not counted as downloaded.
        idle(15);
        device.dropLink(8);
        idle(100);
        assertFalse(ble.isDownloaded(SECOND));
        assertTrue(new File(ble.getLocalPath(SECOND) + ".part").exists());
    }

    @Test
    public void wifiCloseRepeatsUntilTheDeviceIsOffAndANewSessionStopsIt() {
        connect();
        device.wifiOn = true;
        // Closes are refused for a while: the check asks again every 500 ms until one gets through.
        shadowOf(ble.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        // The task carries the current wifiGeneration. It keeps asking for the close every 500 ms
        // while writes are refused.
        ble.handler.post(new DelayedCheckTask(ble, ble.wifiGeneration));
        idle(1200);
        shadowOf(ble.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        idle(3000);
        assertFalse(device.wifiOn);
        assertTrue(ble.wifiPoweredOff);
        // The close reached the device exactly once, although the check repeated while writes were
        // refused.
        assertEquals(1, count("55aa010500"));

        // A new session (the hotspot is asked for again) ends the close check of the old one.
        device.wifiOn = true;
        shadowOf(ble.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        // This check holds the generation read before queryWifiHotspotMode starts a new session.
        // Afterwards wifiPoweredOff is false, no close is sent once writes succeed, wifiOn stays
        // true and the count stays 1.
        ble.handler.post(new DelayedCheckTask(ble, ble.wifiGeneration));
        idle(100);
        ble.queryWifiHotspotMode();
        assertFalse(ble.wifiPoweredOff);
        idle(1000);
        shadowOf(ble.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        idle(3000);
        assertTrue(device.wifiOn);
        assertEquals(1, count("55aa010500"));
    }
}
