/*
 * Fetches one recording from a BLE-connected device over the device's own Wi-Fi hotspot, ending in
 * success or failure. start resets every field, bumps the token and posts BLE steps that pause
 * file sync and ask for the hotspot. handleSsid, handlePassword and the scan lead to
 * tryConnectHotspot or path A; continueAfterHotspot then waits for an address, and startTransfer
 * picks standard TCP, Telink TCP or UDP from the SSID prefix. Receiver threads report back through
 * finishOrRetry, reportProgress and onFileReceived, and timeouts arrive as ManagerStepAction posts
 * whose handlers first check live(token). reportFailure and onFileReceived both set closed and end
 * in finishSession.
 */
package com.lorralia.blesdk.wifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.lorralia.blesdk.LORRALIABleFile;
import com.lorralia.blesdk.LORRALIABleManager;

import app.ble.CompleteNotifier;
import app.ble.DelayedCheckTask;
import app.ble.DispatchTask;
import app.ble.Task;
import app.opus.OpusWavUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import wifi.transfer.BleDrainWaiter;
import wifi.transfer.BleQueryAction;
import wifi.transfer.BleWifiAction;
import wifi.transfer.DeferredTransferAction;
import wifi.transfer.DiscoveryStep;
import wifi.transfer.FailureReason;
import wifi.transfer.FileChunkCallback;
import wifi.transfer.ManagerAction;
import wifi.transfer.ManagerStepAction;
import wifi.transfer.ManagerTask;
import wifi.transfer.NetworkHoldController;
import wifi.transfer.SocketHolder;
import wifi.transfer.StallWatchdog;
import wifi.transfer.StdTcpReceiver;
import wifi.transfer.TcpFileReceiver;
import wifi.transfer.TransferCallback;
import wifi.transfer.TransferErrorDispatcher;
import wifi.transfer.TransferManagerRef;
import wifi.transfer.TransferRequest;
import wifi.transfer.TransportType;
import wifi.transfer.UdpLoopTask;
import wifi.transfer.UdpTransport;
import wifi.transfer.WifiScanRetryTask;
import wifi.transfer.WifiSession;

/**
 * Fetches one recording over the device's Wi-Fi hotspot: asks the device over BLE to open it,
 * connects to it, holds the network and receives the file by the transport the device speaks.
 * State changes run on the main handler; every posted step carries the token of its run and is
 * dropped once a newer run started or this one closed.
 */
public class LORRALIAWifiTransferManager {
    private static final String TAG = "LORRALIA_WIFI_MGR";
    /**
     * checkConnectDeadline is posted this long after start; deadlineMs records the same instant as
     * startedMs plus this.
     */
    private static final long CONNECT_DEADLINE_MS = 60_000L;
    /**
     * retryConnect counts before it compares: the first two calls (1, 2) repost the connect after
     * 1 s, and the third (3) fails the run.
     */
    private static final int MAX_SOCKET_ATTEMPTS = 3;
    /**
     * resumeUdpTransfer compares after incrementing, so five restarts are allowed and the sixth
     * stall fails the run.
     */
    private static final int MAX_STALL_RETRIES = 5;

    public final Context context;
    /**
     * All timeout steps, BLE steps and results from worker threads are posted through this
     * main-looper handler.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final WifiHotspotController hotspot;
    public final NetworkHoldController networkHold;

    public LORRALIABleManager ble;
    public LORRALIABleFile file;
    public File saveDir;
    public LORRALIAWifiTransferCallback callback;
    public volatile LORRALIAWifiTransferPhase phase;
    public String phaseHint;

    /** Identifies the current run; see isCurrentToken and isCurrentSession. */
    public long token;
    /**
     * A fresh TransferManagerRef is made on every start and also serves as the hotspot loss
     * listener; isCurrentSession compares by identity, so a ref from an older run never matches.
     */
    public TransferManagerRef session;
    /**
     * True before the first start and after resetState; reportFailure and onFileReceived set it
     * before anything else, so each run reports completion or failure at most once.
     */
    public volatile boolean closed = true;
    /**
     * Set by stopTransfer and onTransferComplete; the Telink read loop and resumeUdpTransfer stop
     * on it, and only resetState clears it.
     */
    public volatile boolean stopped;
    public volatile boolean released;

    // Hotspot discovery and connect.
    public String ssid;
    /** Overrides the default hotspot password when set; the device's answer sets it. */
    public String password;
    /**
     * Makes handlePassword act once per run, so a repeated password answer does not start a second
     * scan.
     */
    public boolean passwordReceived;
    public boolean ssidResolved;
    /**
     * Records which step produced ssid; a scan hit is recorded only when nothing else set it
     * first, while handleSsid and path A overwrite it.
     */
    public DiscoveryStep connectSource = DiscoveryStep.NONE;
    public Long deviceReportedMs;
    public long deadlineMs;
    public int scanCount;
    public long lastScanMs;
    public boolean scanAttempted;
    public int connectAttempts;
    public int ipAttempts;
    public boolean hotspotConnected;
    public boolean hotspotFailed;
    /**
     * Path A results, copied into ssid, ssidResolved and hotspotConnected by updatePathAState.
     */
    public String pathASsid;
    public boolean pathAConnected;
    public int pathAAttempts;

    // Transfer.
    /** The device's transport; chosen from the SSID when not set (see transportFor). */
    public TransportType transport;
    public SocketHolder socket;
    /**
     * Counts failed socket connects toward MAX_SOCKET_ATTEMPTS; reset only by resetState.
     */
    public int socketAttempts;
    public StdTcpReceiver stdReceiver;
    public TcpFileReceiver tcpReceiver;
    public volatile UdpTransport udpReceiver;
    public volatile boolean udpStarted;
    /**
     * Limits tryFallback to one restart per run.
     */
    public boolean fellBack;
    /**
     * Where the device should start sending; sendReadRequest passes it over BLE, and before each
     * UDP restart it becomes the target file's length on disk.
     */
    public long resumeOffset;
    /**
     * Zero when the file size is unknown or negative; ratioOf then reports 0.
     */
    public long totalSize;
    public long startedMs;
    public String lastError;

    // Progress, stall and keep-alive bookkeeping.
    public long lastAckedBytes;
    /**
     * Incremented by every UDP stall step; the stall limit itself is enforced through
     * stallRetries.
     */
    public int stallTicks;
    public int stallRetries;
    public long lastRecoverMs;
    public boolean graceStarted;
    public long lastProgressMs;
    /**
     * Smoothed bytes per second; it stays 0 until the second speed sample (see reportProgress).
     */
    public double speed;
    public long lastSpeedMs;
    public long lastSpeedBytes;

    /**
     * Only the application context is kept, so the context passed in is not retained; the hotspot
     * controller is shared through getInstance, while the network hold belongs to this manager.
     */
    public LORRALIAWifiTransferManager(Context context) {
        this.context = context.getApplicationContext();
        this.hotspot = WifiHotspotController.getInstance(this.context);
        this.networkHold = new NetworkHoldController(this.context);
    }

    /**
     * Starts fetching file into saveDir (under its own name). The callback hears every phase, the
     * progress, and then either onComplete with the saved path or onFailed.
     */
    public void start(LORRALIABleFile file, File saveDir, LORRALIAWifiTransferCallback callback) {
        // resetState clears every per-run field; the token bump after it makes every step still
        // queued from an earlier run fail isCurrentToken.
        resetState();
        this.token++;
        this.file = file;
        this.saveDir = saveDir;
        this.callback = callback;
        // A negative reported size is clamped to 0.
        this.totalSize = Math.max(0L, file.getFileSize());
        this.session = new TransferManagerRef(this);
        this.closed = false;
        this.startedMs = SystemClock.elapsedRealtime();
        // deadlineMs is startedMs plus 60 000, the same instant the deadline step posted below
        // fires.
        this.deadlineMs = this.startedMs + CONNECT_DEADLINE_MS;
        this.ble = LORRALIABleManager.getInstance();
        // The new session ref hears hotspot loss events from the shared controller; finishSession
        // unregisters it.
        hotspot.setLostListener(session);
        setPhase(LORRALIAWifiTransferPhase.SEARCHING, null);
        // Pause BLE file sync, then once the channel is quiet ask the device to open its hotspot;
        // it answers with the SSID (handleSsid). The question repeats until it does.
        mainHandler.post(new BleQueryAction(ble, 0));
        mainHandler.post(new BleWifiAction(this, ble, new BleQueryAction(ble, 2), 0));
        // The first hotspot poll comes 3 s later; pollHotspot then reposts itself every 3 s until
        // ssidResolved is set.
        mainHandler.postDelayed(new BleQueryAction(ble, 3), 3000);
        // This step carries the run's token; the step handlers check it with live, so it does
        // nothing if another start or a close happened within the minute.
        mainHandler.postDelayed(new ManagerStepAction(this, token, 0), CONNECT_DEADLINE_MS);
    }

    // ==================== run identity ====================

    public boolean isCurrentToken(long token) {
        return token == this.token;
    }

    /**
     * A null argument never matches, even before the first start while session is still null.
     */
    public boolean isCurrentSession(Object session) {
        return session != null && session == this.session;
    }

    /**
     * A step acts only if it belongs to the current run and that run has not finished;
     * onDisconnectTimeout checks only the token, so it still releases the network after a close.
     */
    private boolean live(long token) {
        return isCurrentToken(token) && !closed;
    }

    /**
     * Both values are stored before the callback fires, so the callback sees the new phase and
     * hint through onPhaseChanged.
     */
    public void setPhase(LORRALIAWifiTransferPhase phase, String hint) {
        this.phase = phase;
        this.phaseHint = hint;
        onPhaseChanged();
    }

    public void onPhaseChanged() {
        if (callback != null) callback.onPhaseChanged(phase, phaseHint);
    }

    // ==================== BLE side (the device opens its hotspot) ====================

    /** Runs r now (0), after the BLE file channel went quiet (1), or one command step later. */
    public void b(Runnable r) {
        mainHandler.post(r);
    }

    public void c(Runnable r) {
        // The waiter is posted with this run's token, the time it was queued and a one-slot
        // counter, rather than running r inline.
        mainHandler.post(new BleDrainWaiter(this, token, r, SystemClock.elapsedRealtime(), new long[1]));
    }

    public void a(Runnable r) {
        mainHandler.postDelayed(r, LORRALIAWifiTransferConstants.WIFI_CMD_STEP_MS);
    }

    /** Attaches this manager to ble, then runs afterQuiet once BLE is quiet (Alt: one step later). */
    public void bindAndRun(LORRALIABleManager ble, Runnable afterQuiet) {
        // The static BLE callbacks below reach this manager only through wifiManager;
        // finishSession clears the field only if it still points here.
        ble.wifiManager = this;
        c(afterQuiet);
    }

    public void bindAndRunAlt(LORRALIABleManager ble, Runnable afterQuiet) {
        ble.wifiManager = this;
        a(afterQuiet);
    }

    public void runAfterQuiet(Runnable onQuiet) {
        // A step arriving after the run closed is dropped silently.
        if (!closed) onQuiet.run();
    }

    /** Stops BLE file streaming so the device can switch to Wi-Fi. */
    public static void prepareWifi(LORRALIABleManager ble) {
        ble.pauseSyncFile(true);
    }

    public static void handleConnect(LORRALIABleManager ble) {
        LORRALIAWifiTransferManager m = ble.wifiManager;
        // Nothing happens before any manager is bound or once the run closed.
        if (m != null && !m.closed) m.tryConnectHotspot();
    }

    /** Asks for the hotspot again every 3 s until the device reported its SSID. */
    public static void pollHotspot(LORRALIABleManager ble) {
        LORRALIAWifiTransferManager m = ble.wifiManager;
        // This is the repeating loop that handleSsid ends by setting ssidResolved.
        if (m == null || m.closed || m.ssidResolved) return;
        ble.queryWifiHotspotMode();
        m.mainHandler.postDelayed(new BleQueryAction(ble, 3), 3000);
    }

    public static void waitDevice(LORRALIABleManager ble) {
        LORRALIAWifiTransferManager m = ble.wifiManager;
        // The kind-6 BLE query goes out one command step later rather than at once.
        if (m != null && !m.closed) m.a(new BleQueryAction(ble, 6));
    }

    /** Asks the device to send the file from resumeOffset. */
    public static void sendReadRequest(LORRALIABleManager ble) {
        LORRALIAWifiTransferManager m = ble.wifiManager;
        // Nothing is sent when no file is set or the run closed; the device is told the file name
        // and resumeOffset.
        if (m != null && !m.closed && m.file != null) ble.startWifiSyncFile(m.file.getFileName(), m.resumeOffset);
    }

    public static void abortTransfer(LORRALIABleManager ble) {
        LORRALIAWifiTransferManager m = ble.wifiManager;
        // reportFailure ignores closed runs, so only the first abort of a run is reported.
        if (m != null) m.reportFailure("传输已中止");
    }

    /** The device reported the SSID of the hotspot it opened: its password is asked for next. */
    public void handleSsid(String ssid) {
        // Blank names are dropped, and a repeat of the stored SSID is ignored after trimming, so
        // the password request below goes out once per new name; for example, " AP1 " arriving
        // after "AP1" does nothing.
        if (closed || ssid == null || ssid.trim().isEmpty() || ssid.trim().equals(this.ssid)) return;
        Log.d(TAG, "device hotspot ssid=" + ssid);
        this.ssid = ssid.trim();
        this.ssidResolved = true;
        this.connectSource = DiscoveryStep.DEVICE_REPORTED;
        this.deviceReportedMs = SystemClock.elapsedRealtime();
        // Kind 4 is the BLE step that asks for the hotspot password, which arrives in
        // handlePassword.
        mainHandler.post(new BleQueryAction(ble, 4));
    }

    /** The device reported its hotspot password (empty: the default one); the scan for it starts. */
    public void handlePassword(String password) {
        // Accepted only after an SSID arrived and only once per run; a later answer with a
        // different password is ignored.
        if (closed || !ssidResolved || passwordReceived) return;
        passwordReceived = true;
        // An empty or null answer leaves password as it was, so passwordFor falls back on the
        // built-in password for the SSID's prefix.
        if (password != null && !password.isEmpty()) this.password = password;
        scanHotspot();
    }

    /** Lets the caller know whether the Wi-Fi manager may be dropped now that BLE is gone. */
    public boolean onBleLinkLost() {
        if (closed) return true;
        // Once the file is flowing over Wi-Fi the BLE link is no longer needed.
        if (phase == LORRALIAWifiTransferPhase.TRANSFERRING) return false;
        // Before the transfer begins, the remaining setup still goes over BLE, so the run fails
        // and the caller may drop the manager.
        reportFailure("蓝牙连接已断开");
        return true;
    }

    // ==================== hotspot discovery and connect ====================

    public void scanHotspot() {
        // The scan counters start from zero each time, so a rescan after a lost hotspot gets the
        // full retry budget.
        scanCount = 0;
        lastScanMs = 0;
        scanAttempted = false;
        mainHandler.post(new WifiScanRetryTask(this, token, 3));
    }

    /** Looks for the hotspot in the last scan; with no SSID yet, takes the strongest device one. */
    public boolean scanAndMatchHotspot() {
        // With a known SSID the scan list is filtered by it as a prefix and an exact trimmed match
        // is still required. Without one, the loop takes the first entry, so the order of
        // getDeviceHotspotScanSsids decides which hotspot wins.
        List<String> found = ssid != null ? hotspot.getSsidsWithPrefix(ssid, ssid) : hotspot.getDeviceHotspotScanSsids();
        for (String s : found) {
            if (ssid == null || s.trim().equals(ssid)) {
                ssid = s.trim();
                ssidResolved = true;
                // Scan is recorded as the source only if no earlier step claimed it.
                if (connectSource == DiscoveryStep.NONE) connectSource = DiscoveryStep.SCAN_HIT;
                return true;
            }
        }
        return false;
    }

    public void tryConnectHotspot() {
        // A request already in flight answers every caller once; a second one would start twice.
        if (closed || hotspotConnected || hotspot.connecting) return;
        connectAttempts++;
        setPhase(LORRALIAWifiTransferPhase.WAITING_CONNECT, ssid);
        // The request carries the token and the session, so an answer arriving after a newer start
        // can be told apart; kind 0 marks this path and kind 1 marks path A.
        TransferRequest request = new TransferRequest(this, token, 0);
        request.session = session;
        // Without an SSID the controller gets the device prefix and is told to match by prefix;
        // passwordFor(null) then yields the default password unless one was received.
        boolean prefix = ssid == null;
        hotspot.connect(prefix ? LORRALIAWifiTransferConstants.SSID_PREFIX : ssid, passwordFor(ssid), prefix, request);
    }

    /** Path A: prefix match on the known SSID (or the device prefix). */
    public void connectPathA() {
        if (closed) return;
        connectSource = DiscoveryStep.PATH_A;
        TransferRequest request = new TransferRequest(this, token, 1);
        request.session = session;
        String prefix = ssid != null ? ssid : LORRALIAWifiTransferConstants.SSID_PREFIX;
        hotspot.connect(prefix, passwordFor(prefix), true, request);
    }

    /**
     * Copies path A's results over the main fields, so a null pathASsid also marks the SSID
     * unresolved again.
     */
    public void updatePathAState() {
        ssid = pathASsid;
        ssidResolved = pathASsid != null;
        hotspotConnected = pathAConnected;
    }

    /**
     * Same steps as onConnected except that hotspotConnected is not set here; path A sets it
     * through updatePathAState.
     */
    public void continuePathA() {
        onHotspotReady(this);
        continueAfterHotspot();
    }

    public void failPathA(String reason) {
        reportHotspotError(reason);
    }

    public void fallbackAfterHotspotFailure() {
        // Each failure retries path A until pathAAttempts reaches the limit; with a limit of 2 the
        // counter goes 0 to 1, then 1 to 2, and the third failure reports an error.
        if (pathAAttempts < LORRALIAWifiTransferConstants.PATH_A_MAX_SESSION_ATTEMPTS) {
            pathAAttempts++;
            connectPathA();
        } else {
            reportHotspotError("连接设备热点失败");
        }
    }

    public void failWith(FailureReason reason) {
        if (closed) return;
        if (reason == FailureReason.GENERIC_SHOW_TIMEOUT_UI) {
            // The user is asked to join the hotspot by hand; the IP poll continues meanwhile.
            setPhase(LORRALIAWifiTransferPhase.MANUAL_WAIT, "请手动连接热点 " + (ssid != null ? ssid : ""));
            // The deferred step is posted with this run's token, and continueAfterHotspot then
            // starts the address poll, so a hotspot joined by hand is picked up by that poll.
            mainHandler.post(new DeferredTransferAction(this, token, 0));
            continueAfterHotspot();
            return;
        }
        // Every other reason fails the run, with the reason's enum name in the message.
        reportHotspotError("未找到设备热点：" + reason.name());
    }

    /**
     * Keeps the controller's binding alive and takes a hold on the network it bound to.
     */
    public static void onHotspotReady(LORRALIAWifiTransferManager m) {
        m.hotspot.keepAlive();
        m.networkHold.acquireHold(m.hotspot.getBoundNetwork());
    }

    /** Waits (1 s polls, 20 tries) for the hotspot address, then starts the transfer. */
    public void continueAfterHotspot() {
        // The transport is fixed at the first call in a run and is not recomputed even if ssid
        // changes later.
        if (transport == null) transport = transportFor(ssid);
        // A Telink hotspot hands out 192.168.200.x, which the poll (192.168.11.x) never sees.
        if (transport == TransportType.NET_PAYLOAD && hotspot.hasIpWithPrefix(LORRALIAWifiTransferConstants.TELINK_IP_PREFIX)) {
            // This branch skips the address poll entirely: it marks the hotspot connected, saves
            // the SSID for next time and goes straight to startTransfer.
            onHotspotIpAssigned(this);
            connectSsid(ssid);
            startStaConnect();
            return;
        }
        // ipAttempts restarts at 0 so each wait gets the full number of polls.
        ipAttempts = 0;
        mainHandler.post(new DeferredTransferAction(this, token, 1));
    }

    public static boolean isHotspotReady(LORRALIAWifiTransferManager m) {
        // Either an address from the hotspot or already being on the target SSID counts as ready.
        return m.hotspot.hasHotspotIp() || m.hotspot.isOnTargetSsid(m.ssid);
    }

    public static void onHotspotIpAssigned(LORRALIAWifiTransferManager m) {
        // ensureHold is used where onHotspotReady uses acquireHold.
        m.hotspotConnected = true;
        m.networkHold.ensureHold(m.hotspot.getBoundNetwork());
    }

    /** Remembers the hotspot for next time (see loadLastHotspot). */
    public void connectSsid(String ssid) {
        // A null SSID saves nothing; apply writes the SSID and the used flag asynchronously, in
        // one edit.
        if (ssid == null) return;
        prefs().edit().putString(LORRALIAWifiTransferConstants.KEY_SSID, ssid)
                .putBoolean(LORRALIAWifiTransferConstants.KEY_WIFI_USED, true).apply();
    }

    public void loadLastHotspot() {
        // Never replaces an SSID already known in this run; a saved one marks PREFS as its source.
        if (ssid != null) return;
        String saved = prefs().getString(LORRALIAWifiTransferConstants.KEY_SSID, null);
        if (saved != null) {
            ssid = saved;
            connectSource = DiscoveryStep.PREFS;
        }
    }

    /** True when the phone joined the hotspot outside our request, so the network must be held here. */
    public boolean needsSoftAp() {
        return !hotspot.isBound();
    }

    public void startSoftAp() {
        // With no network given, the hold takes what it can get; action 14 is then posted one
        // command step later, the same action retryConnect reposts.
        networkHold.acquireHold(null);
        a(new ManagerAction(this, 14));
    }

    public void startStaConnect() {
        startTransfer();
    }

    public void onConnected() {
        hotspotConnected = true;
        onHotspotReady(this);
        continueAfterHotspot();
    }

    /** The hotspot network was lost. */
    public void onDisconnected() {
        if (closed) return;
        Log.w(TAG, "hotspot lost phase=" + phase);
        hotspotConnected = false;
        // While receiving, the receivers' own stall handling resumes once the link is back.
        if (phase == LORRALIAWifiTransferPhase.TRANSFERRING) return;
        // Task 12 is posted with the current session before asking for the hotspot again.
        mainHandler.post(new Task(12, session));
        reconnect();
    }

    public void onConnectTimeout() {
        reportHotspotError("连接设备热点超时");
    }

    public void reconnect() {
        if (closed) return;
        // tryConnectHotspot returns early while hotspotConnected is true, so the binding is
        // released and the flag cleared before the new request.
        hotspot.releaseBinding();
        hotspotConnected = false;
        tryConnectHotspot();
    }

    public void retryConnect() {
        if (closed) return;
        if (++socketAttempts >= MAX_SOCKET_ATTEMPTS) {
            reportFailure("连接设备失败" + (lastError != null ? "：" + lastError : ""));
            return;
        }
        // Action 14 is retried after 1 s.
        mainHandler.postDelayed(new ManagerAction(this, 14), 1000);
    }

    public void refreshStatus() {
        hotspot.keepAlive();
        networkHold.refreshHold(hotspot.getBoundNetwork());
    }

    public void requestNetwork() {
        networkHold.requestNetwork();
    }

    public void restoreWifi() {
        hotspot.unbindProcessNetwork();
    }

    public void releaseNetwork() {
        // released records that the teardown ran; the hold is dropped before the controller's
        // binding.
        released = true;
        networkHold.releaseHold();
        hotspot.releaseBinding();
    }

    // ==================== transfer ====================

    /** The device's transport from its hotspot name: LORRALIA_WIFI_ is UDP, LORRALIA_ Telink TCP, the legacy prefix standard TCP. */
    public static TransportType transportFor(String ssid) {
        // The UDP prefix is tested first, so a name carrying both prefixes counts as UDP; a null
        // or unmatched name means standard TCP.
        if (ssid != null && ssid.startsWith(LORRALIAWifiTransferConstants.WIFI_SSID_PREFIX)) return TransportType.UDP;
        if (ssid != null && ssid.startsWith(LORRALIAWifiTransferConstants.TELINK_SSID_PREFIX)) return TransportType.NET_PAYLOAD;
        return TransportType.STANDARD_TCP;
    }

    public String passwordFor(String ssid) {
        // A password received from the device wins over the prefix-based built-in ones.
        if (password != null) return password;
        if (ssid != null && ssid.startsWith(LORRALIAWifiTransferConstants.AIMIC_SSID_PREFIX)) {
            return LORRALIAWifiTransferConstants.AIMIC_HOTSPOT_PASSWORD;
        }
        return LORRALIAWifiTransferConstants.HOTSPOT_PASSWORD;
    }

    public Network currentNetwork() {
        // Prefers the controller's bound network and falls back on the held one; both may be null.
        Network n = hotspot.getBoundNetwork();
        return n != null ? n : networkHold.heldNetwork;
    }

    public File targetFile() {
        // The result of mkdirs is not checked; the file's own name is used unchanged under
        // saveDir.
        saveDir.mkdirs();
        return new File(saveDir, file.getFileName());
    }

    public void markTransferring() {
        // Guarded so repeated calls, for example on every reconnect, do not send the same phase to
        // the callback again.
        if (phase != LORRALIAWifiTransferPhase.TRANSFERRING) setPhase(LORRALIAWifiTransferPhase.TRANSFERRING, null);
    }

    public void startTransfer() {
        if (closed) return;
        markTransferring();
        if (transport == null) transport = transportFor(ssid);
        Log.d(TAG, "start transfer " + transport + " ssid=" + ssid + " offset=" + resumeOffset);
        switch (transport) {
            case UDP:
                startUdp();
                return;
            default:
                // Telink TCP keeps its socket holder, which its TcpFileReceiver reads from.
                boolean telink = transport == TransportType.NET_PAYLOAD;
                // Any old holder is reset first; for Telink the reset holder is reused, and for
                // standard TCP a new one is made on the current network. TransferCallback kind 1
                // brings the connect result back.
                if (socket != null) socket.reset();
                if (socket == null || !telink) socket = new SocketHolder(currentNetwork());
                socket.connect(telink ? LORRALIAWifiTransferConstants.TELINK_TCP_HOST : LORRALIAWifiTransferConstants.SOCKET_HOST,
                        telink ? LORRALIAWifiTransferConstants.TELINK_TCP_PORT : LORRALIAWifiTransferConstants.AUDIO_PORT, new TransferCallback(1, token, this));
                return;
        }
    }

    /** The standard-TCP socket connect finished (connect thread). */
    public void finishOrRetry(long token, boolean ok) {
        // Runs on the connect thread; lastError is copied from the holder before posting, then
        // action 8 follows success and action 3 follows failure.
        if (!live(token)) return;
        if (!ok && socket != null) lastError = socket.lastError;
        mainHandler.post(new ManagerAction(this, ok ? 8 : 3));
    }

    /** Standard TCP: StdTcpReceiver requests the file over BLE, then receives it on its worker. */
    public void sendReadFileAndReceive() {
        if (closed || socket == null) return;
        if (transport == TransportType.NET_PAYLOAD) {
            receiveTelink();
            return;
        }
        final StdTcpReceiver receiver = new StdTcpReceiver(socket, saveDir, new WifiSession(this));
        // The receiver is told the expected size so it can tell when the file is whole; zero means
        // unknown.
        receiver.expectedBytes = totalSize;
        stdReceiver = receiver;
        final LORRALIABleFile f = file;
        final TransferErrorDispatcher emitter = new TransferErrorDispatcher(this, 0);
        // The transfer runs on the receiver's own worker thread, starting with an error-dispatch
        // mode of 0.
        receiver.workerHandler.post(() -> receiver.runTransfer(f, emitter, 0));
    }

    /**
     * Telink TCP: the first connect opens the file in a TcpFileReceiver; each connect asks for the
     * file from what that receiver has written (0x20, the name packet of the BLE sync request) and
     * reads the device's 5B12 packets on the receiver's worker: the 0x20 response and 0x17 chunks.
     */
    public void receiveTelink() {
        final String name = file.getFileName();
        final TransferErrorDispatcher emitter = new TransferErrorDispatcher(this, 0);
        // Only the first connect in a run opens the file. FileOutputStream without append
        // truncates it, so an old copy starts empty, and later reconnects in the same run reuse
        // the open stream.
        if (tcpReceiver == null) {
            TcpFileReceiver r = new TcpFileReceiver(socket, saveDir);
            try {
                r.streamsByName.put(name, new FileOutputStream(targetFile()));
            } catch (IOException e) {
                // The receiver's worker is quit because the receiver is never stored or used after
                // this failure.
                r.workerThread.quitSafely();
                reportFailure("写入失败：" + e.getMessage());
                return;
            }
            r.currentName = name;
            r.totalBytes = totalSize;
            tcpReceiver = r;
            lastProgressMs = SystemClock.elapsedRealtime();
            // The idle check is armed once per run; checkIdle reposts itself while progress
            // continues.
            mainHandler.postDelayed(new ManagerStepAction(this, token, 13), LORRALIAWifiTransferConstants.TELINK_IDLE_TIMEOUT_MS);
        }
        final TcpFileReceiver r = tcpReceiver;
        final FileChunkCallback chunks = new FileChunkCallback(r, new Object(), new byte[1][], file, emitter);
        // Resumes from the offset the receiver recorded for this name, or 0 on the first connect.
        final long offset = r.offsetsByName.containsKey(name) ? (Long) r.offsetsByName.get(name) : 0L;
        r.workerHandler.post(() -> readTelink(r, chunks, offset));
    }

    private void readTelink(TcpFileReceiver r, FileChunkCallback chunks, long offset) {
        SocketHolder s = r.connection;
        // Runs on the receiver's worker thread; the offset is narrowed to int for the name packet.
        s.send(OpusWavUtil.buildNamePacket(chunks.file.getFileName(), (int) offset));
        r.running = true;
        // buf holds the bytes of a frame that was cut off, carried over to the next read.
        byte[] buf = new byte[0];
        while (!r.cancelled && !r.complete && !stopped) {
            // Read before taking: the receive thread clears connected only after its last bytes.
            boolean open = s.connected;
            byte[] data = s.takeBytes(Integer.MAX_VALUE);
            if (data.length == 0) {
                // An empty read ends the loop only once the connection is closed; otherwise it
                // waits 10 ms and reads again.
                if (!open) break;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
                continue;
            }
            byte[] joined = Arrays.copyOf(buf, buf.length + data.length);
            System.arraycopy(data, 0, joined, buf.length, data.length);
            int pos = 0;
            // A frame is an 8-byte overhead plus len payload bytes: 0x12 0x5B, a type byte, one
            // more byte, len as two little-endian bytes, then the payload from offset 6. For
            // example, header bytes 12 5B 20 xx 03 00 give len 3, payload bytes 6 to 8, and the
            // next frame at pos plus 11.
            while (joined.length - pos >= 8 && !r.cancelled) {
                int len = (joined[pos + 4] & 0xff) | (joined[pos + 5] & 0xff) << 8;
                // On a wrong marker the parser slides one byte and tries again, which
                // resynchronises after garbage.
                if (joined[pos] != 0x12 || joined[pos + 1] != 0x5B) {
                    pos++;
                    continue;
                }
                // A frame not yet whole stays in buf until more bytes arrive.
                if (joined.length - pos < len + 8) break;
                Message m = Message.obtain();
                m.what = joined[pos + 2] & 0xff;
                m.obj = Arrays.copyOfRange(joined, pos + 6, pos + 6 + len);
                // Type 32 (0x20) goes to the receiver's packet handler; every other type goes to
                // the chunk callback.
                if (m.what == 32) {
                    // statusMessage is cleared first so that only an error set while handling this
                    // packet is reported.
                    r.statusMessage = null;
                    r.onPacket(m, chunks.file, chunks.callback);
                    if (r.statusMessage != null) r.reportError(chunks.callback, r.statusMessage);
                } else {
                    chunks.onStatus(m);
                }
                pos += len + 8;
            }
            // Unparsed bytes, at most one partial frame after a resync, carry over to the next
            // read.
            buf = Arrays.copyOfRange(joined, pos, joined.length);
        }
        r.running = false;
        // On completion the streams are closed and the success notice is posted to the main
        // thread; a cancel or stop posts nothing.
        if (r.complete) {
            r.closeAllStreams();
            mainHandler.post(new CompleteNotifier(chunks.callback, chunks.file, targetFile().getAbsolutePath(), 12));
        } else if (!r.cancelled && !stopped) {
            // The connection dropped: connect again, then ask from what is written.
            mainHandler.post(new ManagerAction(this, 3));
        }
    }

    /** Standard TCP made no progress at all: reconnect the hotspot once and start over. */
    public boolean tryFallback(long writtenBytes) {
        // Only one fallback per run, and none once the run has closed.
        if (fellBack || closed) return false;
        fellBack = true;
        Log.w(TAG, "std tcp fallback written=" + writtenBytes);
        // Action 6 carries out the hotspot reconnect and restart.
        mainHandler.post(new ManagerAction(this, 6));
        return true;
    }

    /** UDP: handshake and receive loop on one thread, disk writes on another (DispatchTask 18). */
    public void startUdp() {
        UdpTransport u = new UdpTransport(currentNetwork());
        u.host = LORRALIAWifiTransferConstants.SOCKET_HOST;
        u.port = LORRALIAWifiTransferConstants.AUDIO_PORT;
        u.session = new TransferErrorDispatcher(this, 1);
        try {
            // Resolved here: a literal address needs no lookup, and the handshake then skips one.
            u.address = InetAddress.getByName(u.host);
            RandomAccessFile raf = new RandomAccessFile(targetFile(), "rw");
            // The file is cut to the resume offset and writing continues from there; for example,
            // a 10 000-byte file resumed at 8 192 loses its last 1 808 bytes, which the device
            // sends again. A first start at 0 empties the file.
            raf.setLength(resumeOffset);
            raf.seek(resumeOffset);
            DatagramSocket ds = new DatagramSocket();
            if (u.network != null) u.network.bindSocket(ds);
            // A receive then blocks at most 500 ms.
            ds.setSoTimeout(500);
            u.socket = ds;
            u.writeQueue = new LinkedBlockingQueue<>();
            // Counts continue from the resume offset, so progress stays absolute.
            u.totalBytes.set(resumeOffset);
            u.running = true;
            u.writeThread = new Thread(new DispatchTask(18, u, raf), "lorralia-udp-write");
            u.readThread = new Thread(new UdpLoopTask(u, 0), "lorralia-udp-read");
        } catch (Exception e) {
            reportFailure("UDP 启动失败：" + e.getMessage());
            return;
        }
        udpReceiver = u;
        // The once-a-second completion check is posted only on the first start; onFinishTimeout
        // keeps it going, so restarts do not add a second chain.
        if (!udpStarted) mainHandler.postDelayed(new ManagerStepAction(this, token, 10), 1000);
        udpStarted = true;
        graceStarted = false;
        // The device learns the file over BLE, then the offset with the 0x07 request after the handshake.
        mainHandler.post(new BleQueryAction(ble, 6));
        u.writeThread.start();
        u.readThread.start();
        // The watchdog starts 2 s later and gets this start's time and resume offset.
        mainHandler.postDelayed(new StallWatchdog(this, token, SystemClock.elapsedRealtime(), resumeOffset), 2000);
    }

    /**
     * Sent once the UDP handshake is confirmed: the 0x07 resume request, 07 and the offset to
     * stream from (4 bytes, little-endian), to where the handshake went.
     */
    public void sendOffsetRequest(long offset) {
        final UdpTransport u = udpReceiver;
        if (closed || u == null) return;
        // Five bytes, 0x07 and then the offset as a little-endian int; for example, offset 8192
        // gives 07 00 20 00 00.
        final byte[] request = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) 7).putInt((int) offset).array();
        // The send runs on its own thread because network I/O on the main thread throws; a failure
        // goes to the transport's handler as DispatchTask 19.
        new Thread(() -> {
            try {
                u.socket.send(new DatagramPacket(request, request.length, u.address, u.port));
            } catch (Exception e) {
                u.handler.post(new DispatchTask(19, u, "0x07: " + e.getMessage()));
            }
        }, "lorralia-udp-07").start();
    }

    /** Stops the stalled UDP transport and starts a new one at what is on disk. */
    public void resumeUdpTransfer() {
        if (closed || stopped) return;
        if (++stallRetries > MAX_STALL_RETRIES) {
            reportFailure("UDP 传输停滞");
            return;
        }
        final UdpTransport old = udpReceiver;
        // The field is cleared first so that reportProgress and onTransferComplete ignore the old
        // transport while it stops.
        udpReceiver = null;
        final TransferCallback resume = new TransferCallback(0, token, this);
        // The old transport is stopped off the main thread, then the restart is reported as
        // successful through the TransferCallback.
        new Thread(() -> {
            if (old != null) old.stop();
            resume.onResult(true);
        }, "lorralia-udp-resume").start();
    }

    public void resumeUdpOrRetry(long token, boolean ok) {
        mainHandler.post(() -> {
            if (!live(token)) return;
            if (!ok) {
                retryConnect();
                return;
            }
            // Resumes from what is already on disk, whatever the device last acknowledged.
            resumeOffset = targetFile().length();
            Log.d(TAG, "UDP resume at " + resumeOffset);
            startUdp();
        });
    }

    /** The UDP stream reached the file size: drain the writer, then report the file. */
    public void onTransferComplete() {
        final UdpTransport u = udpReceiver;
        if (u == null || closed) return;
        // Clearing the field makes a second call a no-op; stopped then keeps the stall and resume
        // steps from restarting the transport.
        udpReceiver = null;
        stopped = true;
        final LORRALIABleFile f = file;
        final String path = targetFile().getAbsolutePath();
        // The transport is stopped on its own thread; onFileReceived is posted back to the main
        // thread only after stop returns.
        new Thread(() -> {
            u.stop();
            mainHandler.post(() -> onFileReceived(f, path));
        }, "lorralia-udp-finish").start();
    }

    public void stopTransfer() {
        // Each transport is torn down only if present; the UDP stop runs on its own thread because
        // it may block.
        stopped = true;
        if (stdReceiver != null) stdReceiver.userCancelled = true;
        if (socket != null) socket.reset();
        if (tcpReceiver != null) {
            tcpReceiver.cancelled = true;
            tcpReceiver.closeAllStreams();
            tcpReceiver.workerThread.quitSafely();
        }
        final UdpTransport u = udpReceiver;
        udpReceiver = null;
        if (u != null) new Thread(u::stop, "lorralia-udp-stop").start();
    }

    // ==================== reports ====================

    public void reportProgress(double progress, long bytes) {
        if (closed) return;
        // The first call only records a speed baseline; a new sample is taken once
        // SPEED_SAMPLE_INTERVAL_MS has passed. For example, 100 000 to 300 000 bytes over 1 000 ms
        // is 200 000 B/s, taken as is the first time and blended with SPEED_EMA_OLD and
        // SPEED_EMA_NEW afterwards.
        long now = SystemClock.elapsedRealtime();
        lastProgressMs = now;
        lastAckedBytes = bytes;
        long dt = now - lastSpeedMs;
        if (lastSpeedMs == 0) {
            lastSpeedMs = now;
            lastSpeedBytes = bytes;
        } else if (dt >= LORRALIAWifiTransferConstants.SPEED_SAMPLE_INTERVAL_MS) {
            double sample = (bytes - lastSpeedBytes) * 1000.0 / dt;
            speed = speed <= 0 ? sample : LORRALIAWifiTransferConstants.SPEED_EMA_OLD * speed + LORRALIAWifiTransferConstants.SPEED_EMA_NEW * sample;
            lastSpeedMs = now;
            lastSpeedBytes = bytes;
        }
        if (callback != null) callback.onProgress(progress, bytes, speed);
        // A UDP run completes as soon as a progress report reaches 1.0, without waiting for the
        // once-a-second check.
        if (udpReceiver != null && progress >= 1.0) onTransferComplete();
    }

    public double ratioOf(long bytes) {
        return totalSize > 0 ? (double) bytes / totalSize : 0.0;
    }

    public static void logStall(LORRALIAWifiTransferManager m, String message) {
        Log.d(TAG, "UDP " + message + " token=" + m.token);
    }

    /** The whole file is on disk at path (StdTcpReceiver through CompleteNotifier, or UDP). */
    public void onFileReceived(LORRALIABleFile file, String path) {
        // closed is set before teardown so that a late failure cannot report over this success;
        // ManagerTask gets the duration and the stall restart count.
        if (closed) return;
        closed = true;
        stopTransfer();
        setPhase(LORRALIAWifiTransferPhase.COMPLETED, null);
        if (callback != null) callback.onComplete(file, path);
        mainHandler.post(new ManagerTask(this, SystemClock.elapsedRealtime() - startedMs, stallRetries, 0));
        finishSession();
    }

    public void onTransferResult(long durationMs, int count) {
        Log.d(TAG, "transfer done in " + durationMs + " ms, resumes=" + count);
    }

    public void onTransferStats(long durationMs, int count) {
        Log.d(TAG, "transfer stats " + durationMs + " ms, count=" + count);
    }

    public void reportFailure(String message) {
        // The order is stop the transport, set FAILED, tell the callback, then release the network
        // and give BLE back in finishSession.
        if (closed) return;
        closed = true;
        Log.w(TAG, "transfer failed: " + message);
        stopTransfer();
        setPhase(LORRALIAWifiTransferPhase.FAILED, message);
        if (callback != null) callback.onFailed(file, message);
        finishSession();
    }

    public void reportHotspotError(String message) {
        reportFailure(message);
    }

    public void notifyError() {
        // The last socket error is shown when there is one.
        reportFailure(lastError != null ? lastError : "传输失败");
    }

    /** Fails a transfer that made no progress for the idle timeout; checks again otherwise. */
    public void checkIdle() {
        // Only a transfer in progress is checked; otherwise the check is posted again for when the
        // timeout would be reached with no new progress, TELINK_IDLE_TIMEOUT_MS minus the idle
        // time so far.
        if (closed || phase != LORRALIAWifiTransferPhase.TRANSFERRING) return;
        long idle = SystemClock.elapsedRealtime() - lastProgressMs;
        if (idle >= LORRALIAWifiTransferConstants.TELINK_IDLE_TIMEOUT_MS) {
            reportFailure("传输空闲超时");
        } else {
            mainHandler.postDelayed(new ManagerStepAction(this, token, 13), LORRALIAWifiTransferConstants.TELINK_IDLE_TIMEOUT_MS - idle);
        }
    }

    /** Releases the network, resumes BLE sync and asks the device to close its Wi-Fi. */
    private void finishSession() {
        // The network is released even without a BLE manager; BLE sync resumes, a DelayedCheckTask
        // is queued with the current Wi-Fi generation, and the binding is dropped only if BLE
        // still points here.
        releaseNetwork();
        hotspot.setLostListener(null);
        LORRALIABleManager b = ble;
        if (b == null) return;
        b.pauseSyncFile(false);
        b.handler.post(new DelayedCheckTask(b, b.wifiGeneration));
        if (b.wifiManager == this) b.wifiManager = null;
    }

    public void resetState() {
        // Leaves closed true, so nothing runs until start reopens the run; the token, file,
        // callback, session and timestamps are not touched here, and start sets them.
        closed = true;
        stopped = false;
        released = false;
        phase = null;
        phaseHint = null;
        ssid = null;
        passwordReceived = false;
        ssidResolved = false;
        connectSource = DiscoveryStep.NONE;
        deviceReportedMs = null;
        scanCount = 0;
        lastScanMs = 0;
        scanAttempted = false;
        connectAttempts = 0;
        ipAttempts = 0;
        hotspotConnected = false;
        hotspotFailed = false;
        pathASsid = null;
        pathAConnected = false;
        pathAAttempts = 0;
        transport = null;
        socket = null;
        socketAttempts = 0;
        stdReceiver = null;
        tcpReceiver = null;
        udpReceiver = null;
        udpStarted = false;
        fellBack = false;
        resumeOffset = 0;
        lastError = null;
        lastAckedBytes = 0;
        stallTicks = 0;
        stallRetries = 0;
        graceStarted = false;
        lastProgressMs = 0;
        speed = 0;
        lastSpeedMs = 0;
        lastSpeedBytes = 0;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(LORRALIAWifiTransferConstants.PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ==================== step timeouts (ManagerStepAction) ====================

    public void checkConnectDeadline(long token) {
        // No timeout once the hotspot is connected or the file is already flowing.
        if (live(token) && !hotspotConnected && phase != LORRALIAWifiTransferPhase.TRANSFERRING) onConnectTimeout();
    }

    public void onConnectTimeout(long token) {
        if (live(token)) onConnectTimeout();
    }

    public void onSoftApTimeout(long token) {
        if (live(token) && !hotspotConnected) reportHotspotError("设备热点未开启");
    }

    public void onReconnectTimeout(long token) {
        if (live(token) && !hotspotConnected) reconnect();
    }

    public void onJoinTimeout(long token) {
        if (live(token) && !hotspotConnected) failWith(FailureReason.GENERIC_SHOW_TIMEOUT_UI);
    }

    public void onScanTimeout(long token) {
        if (live(token) && !ssidResolved) failWith(FailureReason.GENERIC_SHOW_TIMEOUT_UI);
    }

    public void onProbeTimeout(long token) {
        // Another hotspot poll goes out only while no SSID has been reported.
        if (live(token) && !ssidResolved && ble != null) pollHotspot(ble);
    }

    public void onUdpStall(long token) {
        // Every stall tick leads to a restart, so each one counts toward MAX_STALL_RETRIES.
        if (live(token)) {
            stallTicks++;
            resumeUdpTransfer();
        }
    }

    public void onHandshakeTimeout(long token) {
        UdpTransport u = udpReceiver;
        // Restarts only when the transport in use never confirmed its handshake.
        if (live(token) && u != null && !u.handshakeConfirmed) resumeUdpTransfer();
    }

    public void onAckTimeout(long token) {
        // Restarts when nothing has been acknowledged past the offset this start began at.
        if (live(token) && lastAckedBytes <= resumeOffset) resumeUdpTransfer();
    }

    /** Checks every second whether the whole UDP stream is in (progress events come at most every 500 ms). */
    public void onFinishTimeout(long token) {
        if (!live(token)) return;
        UdpTransport u = udpReceiver;
        // The completion test compares the bytes received with totalSize; otherwise the check
        // reposts itself every second.
        if (u != null && OpusWavUtil.isComplete(u.getTotalBytes(), totalSize)) {
            onTransferComplete();
        } else {
            mainHandler.postDelayed(new ManagerStepAction(this, token, 10), 1000);
        }
    }

    public void onRetryTimeout(long token) {
        if (live(token)) retryConnect();
    }

    public void onResumeTimeout(long token) {
        if (live(token)) resumeUdpTransfer();
    }

    public void onIdleTimeout(long token) {
        if (live(token)) checkIdle();
    }

    public void onDisconnectTimeout(long token) {
        // Only the token is checked, not closed, so the network is still released after the run
        // ended.
        if (isCurrentToken(token)) releaseNetwork();
    }

    public void onVerifyTimeout(long token) {
        // Fails the run when neither an address from the hotspot nor the target SSID is seen when
        // the check runs.
        if (live(token) && !isHotspotReady(this)) reportHotspotError("热点校验超时");
    }

    public void onFallbackTimeout(long token) {
        if (live(token)) fallbackAfterHotspotFailure();
    }
}
