/*
 * End-to-end Robolectric runs that fetch one recording over Wi-Fi, started either by the app
 * channel's "wifiTransfer" call or by the manager's start(). setUp writes a seeded random file
 * into the folder that RecorderDevice serves, starts MainActivity, collects every map sent on the
 * EVENTS channel, and connects over BLE. Each test picks a transport with deviceSpeaks, sets
 * faults on the hotspot (ignoreRequests, dropAt), starts the fetch, and polls with runUntil until
 * it ends. The test then compares the received bytes with the source, checks the offsets the
 * hotspot served and the phases reported, and checks that the network, the device's Wi-Fi and the
 * receiver were released.
 */
package com.lorralia.blesdk.wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.lorralia.blesdk.BleJobsTest.call;
import static com.lorralia.blesdk.BleJobsTest.connect;
import static com.lorralia.blesdk.BleJobsTest.idle;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.lorralia.blesdk.LORRALIABleFile;
import com.lorralia.blesdk.LORRALIABleManager;
import com.recordingcard.recording_card.MainActivity;

import device.RecorderDevice;
import device.RecorderHotspot;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wifi.transfer.TransportType;

/** The Wi-Fi fetch of one recording, from the app channel or the manager's start, against the device stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class WifiTransferTest {
    /**
     * The name of the recording that is served and fetched. One test also uses it for a directory
     * that blocks the output file.
     */
    static final String NAME = "20240501093000.opus";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    Application app;
    File recordings;
    byte[] bytes;
    RecorderDevice device;
    RecorderHotspot hotspot;
    DartExecutor dart;
    /**
     * Filled on the looper by the EVENTS handler. Each entry is a map holding "event" and "data".
     */
    final List<Map<String, Object>> events = new ArrayList<>();
    final List<String> phases = new ArrayList<>();
    /**
     * Holds the local path on success or "failed: " plus the error, and stays null until the run
     * ends.
     */
    String result;

    @Before
    public void setUp() throws Exception {
        // Resets the private singleton by reflection, so each test connects a new manager.
        Field instance = LORRALIABleManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        WifiHotspotController.instance = null;
        app = RuntimeEnvironment.getApplication();
        // Grants the scan and connect permissions before the BLE connect below.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        recordings = tmp.newFolder("recordings");
        // 200,321 bytes is 48 whole 4096-byte chunks plus 3,713 bytes, so the last chunk is
        // partial. Seed 11 gives the same content on every run.
        bytes = new byte[200_000 + 321];
        new Random(11).nextBytes(bytes);
        Files.write(new File(recordings, NAME).toPath(), bytes);
        device = RecorderDevice.install(app, recordings);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
        // Each message arrives as a list whose first element is the event map.
        dart.flutterSide.setMessageHandler(MainActivity.EVENTS, (message, reply) -> events.add((Map<String, Object>) ((List<?>) message).get(0)));
        // Sends "listen" on the events channel, so the app starts sending events to the handler
        // above.
        dart.flutterSide.send(MainActivity.EVENTS, new MethodCall("listen", null), null);
        connect(dart, device);
        assertTrue(LORRALIABleManager.getInstance().isConnected());
    }

    @After
    public void tearDown() {
        if (hotspot != null) hotspot.close();
    }

    /** Runs the main looper in 20 ms steps, while the sockets' threads run in real time. */
    static void runUntil(BooleanSupplier done, long realMs) throws InterruptedException {
        long end = System.currentTimeMillis() + realMs;
        // Each pass moves the looper 20 ms but sleeps only 5 ms of wall time. Looper timers such
        // as watchdogs therefore fire well ahead of real time, while realMs bounds the wall-clock
        // wait.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(20);
            Thread.sleep(5);
        }
        // Fails with "timed out" if done is still false once realMs has passed.
        assertTrue("timed out", done.getAsBoolean());
    }

    void deviceSpeaks(TransportType transport) {
        hotspot = new RecorderHotspot(app, transport, recordings);
        // The device's hotspot field now points at this hotspot.
        device.hotspot = hotspot;
    }

    LORRALIAWifiTransferCallback recorder() {
        return new LORRALIAWifiTransferCallback() {
            @Override public void onProgress(double progress, long receivedBytes, double speed) { }
            @Override public void onComplete(LORRALIABleFile file, String filePath) { result = filePath; }
            @Override public void onFailed(LORRALIABleFile file, String error) { result = "failed: " + error; }
            @Override public void onPhaseChanged(LORRALIAWifiTransferPhase phase, String hint) { phases.add(phase.name()); }
        };
    }

    /** After the run: the network is given back, and the device was asked to close its Wi-Fi. */
    void assertReleased() {
        // One second of looper time lets the release steps run before the checks.
        idle(1000);
        // No network callbacks may remain registered once the run is over.
        assertTrue(shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks().isEmpty());
        assertFalse(hotspot.opened);
        assertTrue(LORRALIABleManager.getInstance().wifiPoweredOff);
    }

    @Test
    public void standardTcpFetchFromTheAppChannelRestartsAfterALostRequestAndResumesAtTheOffsetAfterADrop() throws Exception {
        deviceSpeaks(TransportType.STANDARD_TCP);
        // The first request gets nothing, so the receiver restarts from 0; that stream breaks off.
        hotspot.ignoreRequests = 1;
        hotspot.dropAt = 60_000;
        call(dart, "wifiTransfer", "name", NAME);
        runUntil(() -> last("wifi_complete") != null || last("wifi_failed") != null, 30_000);
        assertEquals(null, last("wifi_failed"));
        String path = (String) last("wifi_complete").get("localPath");
        assertArrayEquals(bytes, Files.readAllBytes(new File(path).toPath()));
        // 0 is the restart after the lost request. 60,000 is the resume at exactly the byte where
        // the stream was dropped.
        assertEquals(List.of(0L, 60_000L), hotspot.served);
        // One BLE sync request each: the lost one, the restart and the resume.
        assertEquals(3, device.log.stream().filter(s -> s.startsWith("125b20")).count());
        // These are the phases as the app saw them through wifi_phase events, in order.
        assertEquals(List.of("SEARCHING", "WAITING_CONNECT", "TRANSFERRING", "COMPLETED"), phasesOfEvents());
        assertReleased();
    }

    @Test
    public void telinkTcpFetchResumesFromTheLastWholeChunk() throws Exception {
        deviceSpeaks(TransportType.NET_PAYLOAD);
        // 50,000 falls inside the 13th chunk of 4096 bytes, so the resume starts at 49,152 and the
        // 848 bytes past it are served again.
        hotspot.dropAt = 50_000;
        start();
        runUntil(() -> result != null, 30_000);
        assertArrayEquals(bytes, Files.readAllBytes(new File(result).toPath()));
        // 12 whole chunks of 4096 were written before the connection broke.
        assertEquals(List.of(0L, 49_152L), hotspot.served);
        assertEquals(List.of("SEARCHING", "WAITING_CONNECT", "TRANSFERRING", "COMPLETED"), phases);
        assertReleased();
    }

    @Test
    public void telinkTcpFetchIntoAFileThatCannotBeOpenedFailsAndStopsItsReceiver() throws Exception {
        deviceSpeaks(TransportType.NET_PAYLOAD);
        // A directory with the recording's name in the download folder makes opening the output
        // file fail.
        assertTrue(new File(tmp.getRoot(), NAME).mkdir());
        start();
        runUntil(() -> result != null, 30_000);
        // result is passed as the assertion message, so a failure shows what the run actually
        // reported.
        assertTrue(result, result.startsWith("failed: 写入失败"));
        // Each thread named lorralia-net-tcp gets up to 1 s to end. After that, none may still be
        // alive.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("lorralia-net-tcp")) t.join(1000);
            assertFalse(t.getName().equals("lorralia-net-tcp") && t.isAlive());
        }
    }

    @Test
    public void udpFetchIsResumedByTheStallWatchdogWhenTheStreamNeverStarts() throws Exception {
        deviceSpeaks(TransportType.UDP);
        hotspot.ignoreRequests = 1;
        start();
        runUntil(() -> result != null, 30_000);
        assertArrayEquals(bytes, Files.readAllBytes(new File(result).toPath()));
        // Only one offset was served, and it is 0. The ignored request is not in served, and since
        // no bytes arrived, the watchdog's resume asks from 0.
        assertEquals(List.of(0L), hotspot.served);
        assertEquals(List.of("SEARCHING", "WAITING_CONNECT", "TRANSFERRING", "COMPLETED"), phases);
        assertReleased();
    }

    void start() {
        // The output goes into the temporary root, not the recordings folder the device serves.
        new LORRALIAWifiTransferManager(app).start(new LORRALIABleFile(NAME, bytes.length, 100), tmp.getRoot(), recorder());
    }

    Map<String, Object> last(String event) {
        Map<String, Object> found = null;
        for (Map<String, Object> e : events) {
            // Later matches overwrite earlier ones, so the last event of that name wins. The
            // method returns null if there is none.
            if (event.equals(e.get("event"))) found = (Map<String, Object>) e.get("data");
        }
        return found;
    }

    List<String> phasesOfEvents() {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> e : events) {
            if ("wifi_phase".equals(e.get("event"))) out.add((String) ((Map<String, Object>) e.get("data")).get("phase"));
        }
        return out;
    }
}
