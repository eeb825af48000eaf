/*
 * Robolectric tests of three rules the Wi-Fi transfers rely on: concurrent hotspot connects share
 * one system request, a manual connect on Android 9 waits for the hotspot address instead of
 * falling back, and the network hold takes its locks and request once and later gives all of them
 * back. setUp clears both singletons, so every test builds its own manager and its own
 * WifiHotspotController. started() creates a RecorderHotspot and a manager run against it. The
 * test then plays the device side through hotspot.open(), handleSsid and handlePassword, and moves
 * the main looper forward with idle. requests() reads the callbacks registered on the shadow
 * ConnectivityManager, so each request count asserted is what the system would be holding.
 */
package com.lorralia.blesdk.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.lorralia.blesdk.BleJobsTest.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.PowerManager;

import com.lorralia.blesdk.LORRALIABleFile;
import com.lorralia.blesdk.LORRALIABleManager;

import device.RecorderHotspot;

import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

import wifi.transfer.HotspotNetworkCallback;
import wifi.transfer.NetworkHoldController;
import wifi.transfer.TransferManagerRef;
import wifi.transfer.TransferRequest;
import wifi.transfer.TransportType;

/** The hotspot connect and network hold rules the transfers rest on. */
@RunWith(RobolectricTestRunner.class)
public class WifiRulesTest {
    /**
     * A fresh folder per test; it is both the hotspot's file root and the manager's download
     * directory.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    Application app;
    RecorderHotspot hotspot;
    /**
     * The last error handed to onFailed by the callback in started(); it stays null until a run
     * fails.
     */
    String failure;

    @Before
    public void setUp() {
        // Clears the private static singleton by reflection, so getInstance builds a new manager
        // for this test.
        ReflectionHelpers.setStaticField(LORRALIABleManager.class, "instance", null);
        // Without this, pendingCallbacks, the bound network and the connecting flag would carry
        // over from the previous test.
        WifiHotspotController.instance = null;
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws InterruptedException {
        if (hotspot != null) hotspot.close();
        // A run that reached its transfer has a receiver that sends its BLE sync request after a
        // 1.5 s settle on its own thread: let it go out here, not to the next test's device.
        if (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("lorralia-std-tcp"))) {
            // 2500 ms leaves one second beyond the 1.5 s settle. The wait only happens while a
            // thread named lorralia-std-tcp exists, so other tests tear down at once.
            Thread.sleep(2500);
        }
    }

    Set<ConnectivityManager.NetworkCallback> requests() {
        // Returns the callbacks currently registered with the shadow ConnectivityManager. The size
        // of this set is the number of live network requests.
        return shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks();
    }

    long hotspotRequests() {
        // Counts only hotspot requests. A NetworkHoldController request is not counted here.
        return requests().stream().filter(c -> c instanceof HotspotNetworkCallback).count();
    }

    /** A run that has asked the device for its hotspot; the test plays the device's answers. */
    LORRALIAWifiTransferManager started() throws Exception {
        // The hotspot serves STANDARD_TCP from the temporary root.
        hotspot = new RecorderHotspot(app, TransportType.STANDARD_TCP, tmp.getRoot());
        LORRALIAWifiTransferManager m = new LORRALIAWifiTransferManager(app);
        // The file is 1000 bytes. Only onFailed records anything, and it writes to failure.
        m.start(new LORRALIABleFile("a.opus", 1000, 1), tmp.getRoot(), new LORRALIAWifiTransferCallback() {
            @Override public void onProgress(double progress, long receivedBytes, double speed) { }
            @Override public void onComplete(LORRALIABleFile file, String filePath) { }
            @Override public void onFailed(LORRALIABleFile file, String error) { failure = error; }
            @Override public void onPhaseChanged(LORRALIAWifiTransferPhase phase, String hint) { }
        });
        return m;
    }

    static TransferRequest caller(LORRALIAWifiTransferManager m, int mode) {
        // Takes the run's current token and session, so the request counts as one from this run.
        // The first test swaps the session to make a caller from an older run.
        TransferRequest r = new TransferRequest(m, m.token, mode);
        r.session = m.session;
        return r;
    }

    @Test
    public void concurrentConnectsShareOneRequestAndAnotherSsidIsRefused() throws Exception {
        LORRALIAWifiTransferManager m = started();
        WifiHotspotController c = m.hotspot;
        c.connect(hotspot.ssid, hotspot.password, false, caller(m, 0));
        c.connect(hotspot.ssid, hotspot.password, true, caller(m, 1));
        // (From an older run, so that its refusal leaves this one alone.)
        TransferRequest other = caller(m, 1);
        other.session = new TransferManagerRef(m);
        c.connect("JAVA_LORRALIA_0000", hotspot.password, false, other);
        // Three connects but one system request and two pending callbacks. The caller asking for
        // the other SSID got no request of its own and was not queued.
        assertEquals(1, hotspotRequests());
        assertEquals(2, c.pendingCallbacks.size());

        hotspot.open();
        // Runs 150 ms of looper time, so the system's callback reaches both pending callers.
        idle(150);
        // Both callers of the one request heard the success: the hotspot flow and Path A.
        assertTrue(m.hotspotConnected);
        assertTrue(m.pathAConnected);
        assertSame(hotspot.network, c.getBoundNetwork());
        // Bound with the hotspot's address: a new connect is answered without another request.
        c.connect(hotspot.ssid, hotspot.password, false, caller(m, 0));
        assertEquals(1, hotspotRequests());
        // The new connect was answered from the bound network without starting a new attempt.
        assertFalse(c.connecting);
        // Closes the run with a failure before teardown.
        m.reportFailure("done");
    }

    @Test
    public void manualConnectBelowAndroid10WaitsForTheAddressInsteadOfFallingBack() throws Exception {
        // SDK_INT is patched to 28 by reflection. The finally block puts 35 back, so later tests
        // do not run as Android 9.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            LORRALIAWifiTransferManager m = started();
            hotspot.open();
            m.handleSsid(hotspot.ssid);
            m.handlePassword(hotspot.password);
            idle(100);
            // No system request was made. hotspotFailed is set, and there are no Path A attempts.
            // The run stays in WAITING_CONNECT for the user to join the network by hand.
            assertEquals(0, hotspotRequests());
            assertTrue(m.hotspotFailed);
            assertEquals(0, m.pathAAttempts);
            assertEquals(LORRALIAWifiTransferPhase.WAITING_CONNECT, m.phase);
            // The user never joins: the address poll gives up after 20 tries.
            idle(19_000);
            // At 19 s of looper time the address poll has not yet given up. By 21 s it has, so its
            // 20 tries end in between.
            assertNull(failure);
            idle(2_000);
            assertEquals("获取热点 IP 超时", failure);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void networkHoldAcquiresOnceRefreshesAndReleasesEverything() {
        NetworkHoldController hold = new NetworkHoldController(app);
        Network net = ShadowNetwork.newInstance(7);
        hold.acquireHold(net);
        assertTrue(hold.holding);
        assertTrue(hold.wifiLock.isHeld());
        assertTrue(hold.wakeLock.isHeld());
        // One acquire takes the Wi-Fi lock and the wake lock and registers exactly one network
        // request.
        assertEquals(1, requests().size());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkCapabilities(net,
                new NetworkCapabilities().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED));
        idle(10);
        // Once net has Wi-Fi capabilities on the shadow and the looper has run, net is the held
        // network.
        assertSame(net, hold.heldNetwork);

        // A second acquire refreshes: the same locks, the request made again, never doubled.
        PowerManager.WakeLock wake = hold.wakeLock;
        ConnectivityManager.NetworkCallback first = requests().iterator().next();
        hold.acquireHold(net);
        assertSame(wake, hold.wakeLock);
        assertTrue(wake.isHeld());
        assertEquals(1, requests().size());
        // The first callback was unregistered and replaced by a new one, so the count stays at
        // one.
        assertFalse(requests().contains(first));
        // Losing some other network keeps the held one.
        requests().iterator().next().onLost(ShadowNetwork.newInstance(8));
        assertSame(net, hold.heldNetwork);

        hold.releaseHold();
        assertFalse(hold.holding);
        assertNull(hold.heldNetwork);
        // Release drops the wake lock reference as well as releasing it, and it unregisters the
        // request.
        assertNull(hold.wakeLock);
        assertFalse(wake.isHeld());
        assertTrue(requests().isEmpty());
        hold.refreshHold(net);
        // After a release, refreshHold acquires again rather than doing nothing.
        assertTrue(hold.holding);
    }
}
