package com.lorralia.blesdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import app.ble.BleScanCallback;
import app.ble.BluetoothStateReceiver;
import app.ble.DispatchTask;
import app.ble.GattCallback;
import app.ble.KeyValue;
import app.ble.Task;
import app.opus.OpusWavUtil;

import com.lorralia.blesdk.ota.OTACallback;
import com.lorralia.blesdk.ota.OTARequest;
import com.lorralia.blesdk.ota.OTAResponse;
import com.lorralia.blesdk.wifi.LORRALIAWifiTransferManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * The SDK's entry point: scan, one GATT link at a time, the device's packets and the BLE file
 * download. Commands go out as OpusWavUtil builds them: 55 AA 01 cmd [value] for short commands,
 * and the 5B12 packet (header, cmd, 0, length, payload, 125B trailer, little-endian) for time
 * sync and file names. The device answers with 5B12 packets on the RX characteristic: 1 time-sync
 * acknowledgement, 2 device info, 3 file list (the parseNames layout), 5 Wi-Fi power state.
 * A BLE download comes on the audio-file characteristic: the device's name packet (32) carrying
 * the file size as its value, then the file's bytes.
 * An OTA update goes on the OTA characteristic (the audio-file one where the device has none) as
 * 5B12 packets, one at a time, each sent once the device confirmed the previous one: 64 begin
 * (image size (4), image MD5 (16)), 65 data (offset (4), bytes), 66 end (no payload). The device
 * confirms each on RX with the same command: status (1, 0 = ok), and for data the offset (4).
 * A confirmed end means the image checked out; the device then drops the link to install it.
 */
public class LORRALIABleManager {
    static final String TAG = "LORRALIA_BLE";
    static final int PKT_TIME_SYNC = 1;
    static final int PKT_INFO = 2;
    static final int CMD_FILE_LIST = 3;
    static final int CMD_SYNC_PAUSE = 4;
    static final int CMD_WIFI_POWER = 5;
    static final int CMD_WIFI_MODE = 6;
    static final int CMD_WIFI_PASSWORD = 7;
    static final int PKT_NAME = 32;
    static final int PKT_OTA_BEGIN = 64;
    static final int PKT_OTA_DATA = 65;
    static final int PKT_OTA_END = 66;
    /** An update that makes no step for this long fails with TIMEOUT. */
    public static final long OTA_TIMEOUT_MS = 30000;
    static final long CONNECT_TIMEOUT_MS = 15000;
    static final long NOTIFY_TIMEOUT_MS = 1000;
    static final long WRITE_TIMEOUT_MS = 2000;
    static final long WRITE_RETRY_MS = 100;
    static final int MAX_WRITE_RETRIES = 3;
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static LORRALIABleManager instance;

    public static synchronized LORRALIABleManager getInstance() {
        if (instance == null) instance = new LORRALIABleManager();
        return instance;
    }

    public Context context;
    public volatile LORRALIABleCallback callback;
    /** One handler on the main looper, under both names the callers use. */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Handler mainHandler = handler;
    /** An empty whitelist accepts every named device; otherwise the name must contain one entry. */
    public final List<String> scanWhitelist = new ArrayList<>();
    public final BleScanCallback scanCallback = new BleScanCallback(this);
    public final BluetoothStateReceiver stateReceiver = new BluetoothStateReceiver(this);
    public final GattCallback gattCallback = new GattCallback(this);

    public volatile BluetoothGatt gatt;
    public volatile boolean connecting;
    public volatile LORRALIABleDevice connectedDevice;
    public int mtu = 20;
    public BluetoothGattCharacteristic commandChar;
    public BluetoothGattCharacteristic indicateChar;
    public BluetoothGattCharacteristic otaFallbackChar;
    public BluetoothGattCharacteristic dataChar;
    public BluetoothGattCharacteristic otaChar;
    public BluetoothGattCharacteristic telinkChar;
    public BluetoothGattCharacteristic telinkNotifyChar;

    public final LinkedList<BluetoothGattCharacteristic> notifyQueue = new LinkedList<>();
    public boolean notifyBusy;
    public final LinkedList<Pair<BluetoothGattCharacteristic, byte[]>> writeQueue = new LinkedList<>();
    public boolean writeBusy;
    public int writeRetries;
    public volatile boolean awaitingTimeSync;
    public final Runnable connectTimeout = new SdkTask(this, 0, null);
    public final Runnable syncTimeout = new SdkTask(this, 1, null);
    public final Runnable notifyTimeout = new SdkTask(this, 2, null);
    public final Runnable writeTimeout = new SdkTask(this, 3, null);
    /** Partial 5B12 packets from the RX characteristic. */
    final ByteArrayOutputStream rxBuffer = new ByteArrayOutputStream();

    /** elapsedRealtime of the last audio-file notification; 0 before any. */
    public volatile long lastAudioFileRxMs;
    LORRALIABleFile downloadFile;
    FileOutputStream downloadOut;
    long downloadTotal;
    long downloadReceived;
    int downloadProgress = -1;

    public OTACallback otaCallback;
    public volatile boolean otaInProgress;
    public volatile boolean otaFinishing;
    public volatile boolean otaAllConfirmed;
    public List<byte[]> otaPackets;
    public final Runnable otaTimeout = new SdkTask(this, 4, null);
    /** The latest update: its request, firmware and progress; errorCode once it failed. */
    volatile OTAResponse otaResponse;

    public LORRALIAWifiTransferManager wifiManager;
    public volatile long wifiGeneration;
    public volatile boolean wifiPoweredOff;

    /** Keeps the application context and starts listening for Bluetooth on/off. */
    public void init(Context context) {
        if (this.context != null) return;
        this.context = context;
        context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public void setCallback(LORRALIABleCallback callback) {
        this.callback = callback;
    }

    private BluetoothLeScanner scanner() {
        BluetoothManager bm = context == null ? null : (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bm == null ? null : bm.getAdapter();
        return adapter == null ? null : adapter.getBluetoothLeScanner();
    }

    /** Restarts the scan; results reach onDeviceFound through BleScanCallback. */
    public void startScan() {
        BluetoothLeScanner scanner = scanner();
        if (scanner == null) return;
        // A scan already running would fail to start again, so it is stopped first.
        scanner.stopScan(scanCallback);
        scanner.startScan(scanCallback);
    }

    public void stopScan() {
        BluetoothLeScanner scanner = scanner();
        if (scanner != null) scanner.stopScan(scanCallback);
    }

    /**
     * The device family from the advertised service UUIDs: the Telink service, the LORRALIA one
     * (0011...) or the Wi-Fi one (ae..); none of them gives a null key and label.
     */
    public static KeyValue parseScanFilter(LORRALIABleManager manager, List<String> serviceUuids) {
        for (String uuid : serviceUuids) {
            String u = uuid.toLowerCase();
            if (u.equals("00010203-0405-0607-0809-0a0b0c0d1930")) return new KeyValue("telink", "Telink");
            if (u.startsWith("00112")) return new KeyValue("lorralia", "LORRALIA");
            if (u.startsWith("0000ae")) return new KeyValue("wifi", "Wi-Fi");
        }
        return new KeyValue(null, null);
    }

    /**
     * Opens the GATT link; GattCallback runs the rest (MTU, discovery, notify enables, handshake).
     * Ignored while a link is open or opening.
     */
    public void connect(LORRALIABleDevice device) {
        if (gatt != null) return;
        stopScan();
        rxBuffer.reset();
        connecting = true;
        connectedDevice = device;
        handler.postDelayed(connectTimeout, CONNECT_TIMEOUT_MS);
        gatt = device.device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    /** Connected once the handshake was sent, until the link drops. */
    public boolean isConnected() {
        return gatt != null && !connecting && connectedDevice != null;
    }

    /** GattCallback clears the state and reports the drop; the gatt is closed a second later anyway. */
    public void disconnect() {
        handler.removeCallbacks(connectTimeout);
        BluetoothGatt g = gatt;
        if (g == null) return;
        g.disconnect();
        handler.postDelayed(new Task(10, g), 1000);
    }

    /** A link that never reported its drop gets the same cleanup and report before closing. */
    public static void closeGatt(BluetoothGatt gatt) {
        LORRALIABleManager m = getInstance();
        if (m.gatt == gatt) {
            m.gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
        }
        try { gatt.close(); } catch (Exception e) { /* ignore */ }
    }

    public synchronized void enqueueNotifyEnable(BluetoothGatt gatt, BluetoothGattCharacteristic chr) {
        notifyQueue.add(chr);
        drainNotifyQueue();
    }

    /** Starts the next notify enable unless one is outstanding. */
    public synchronized void drainNotifyQueue() {
        BluetoothGatt g = gatt;
        if (notifyBusy || g == null || notifyQueue.isEmpty()) return;
        BluetoothGattCharacteristic chr = notifyQueue.poll();
        g.setCharacteristicNotification(chr, true);
        BluetoothGattDescriptor cccd = chr.getDescriptor(CCCD);
        int props = chr.getProperties();
        boolean indicateOnly = (props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                && (props & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
        if (cccd == null || !cccd.setValue(indicateOnly ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) || !g.writeDescriptor(cccd)) {
            drainNotifyQueue();
            return;
        }
        notifyBusy = true;
        handler.postDelayed(notifyTimeout, NOTIFY_TIMEOUT_MS);
    }

    /** Queues a write on the command characteristic. */
    public synchronized void sendCommand(byte[] command) {
        if (commandChar == null) {
            Log.w(TAG, "sendCommand: no command characteristic");
            return;
        }
        writeQueue.add(new Pair<>(commandChar, command));
        drainWriteQueue();
    }

    /**
     * Starts the next write unless one is outstanding. A write the stack refuses is retried after
     * 100 ms, and dropped after MAX_WRITE_RETRIES refusals.
     */
    public synchronized void drainWriteQueue() {
        BluetoothGatt g = gatt;
        if (writeBusy || g == null || writeQueue.isEmpty()) return;
        handler.removeCallbacks(writeTimeout);
        Pair<BluetoothGattCharacteristic, byte[]> next = writeQueue.peek();
        next.first.setValue(next.second);
        if (g.writeCharacteristic(next.first)) {
            writeQueue.poll();
            writeBusy = true;
            handler.postDelayed(writeTimeout, WRITE_TIMEOUT_MS);
        } else if (++writeRetries > MAX_WRITE_RETRIES) {
            Log.w(TAG, "write dropped after " + MAX_WRITE_RETRIES + " retries");
            writeQueue.poll();
            writeRetries = 0;
            drainWriteQueue();
        } else {
            handler.postDelayed(writeTimeout, WRITE_RETRY_MS);
        }
    }

    public void syncTime() {
        sendCommand(OpusWavUtil.buildTimeSyncPacket());
    }

    public void fetchFileList() {
        sendCommand(OpusWavUtil.buildCommand(CMD_FILE_LIST));
    }

    /** Hands RX and audio-file notifications to the handler; other characteristics are not routed. */
    public void routeNotification(String uuid, byte[] value) {
        if (isChar(otaFallbackChar, uuid)) {
            lastAudioFileRxMs = SystemClock.elapsedRealtime();
            handler.post(new SdkTask(this, 6, value.clone()));
        } else if (isChar(indicateChar, uuid)) {
            handler.post(new SdkTask(this, 5, value.clone()));
        }
    }

    private static boolean isChar(BluetoothGattCharacteristic chr, String uuid) {
        return chr != null && chr.getUuid().toString().equalsIgnoreCase(uuid);
    }

    /** Splits the RX byte stream into 5B12 packets; bytes before a header are skipped. */
    void receivePacketBytes(byte[] data) {
        rxBuffer.write(data, 0, data.length);
        byte[] buf = rxBuffer.toByteArray();
        int pos = 0;
        while (buf.length - pos >= 8) {
            int len = (buf[pos + 4] & 0xff) | (buf[pos + 5] & 0xff) << 8;
            if (buf[pos] != 0x12 || buf[pos + 1] != 0x5B) {
                pos++;
            } else if (buf.length - pos < len + 8) {
                break;
            } else if (buf[pos + 6 + len] != 0x5B || buf[pos + 7 + len] != 0x12) {
                pos++;
            } else {
                byte[] payload = new byte[len];
                System.arraycopy(buf, pos + 6, payload, 0, len);
                handlePacket(buf[pos + 2] & 0xff, payload);
                pos += len + 8;
            }
        }
        rxBuffer.reset();
        rxBuffer.write(buf, pos, buf.length - pos);
    }

    void handlePacket(int cmd, byte[] payload) {
        LORRALIABleDevice device = connectedDevice;
        LORRALIABleCallback cb = callback;
        switch (cmd) {
            case PKT_TIME_SYNC:
                // The acknowledged time sync completes the handshake.
                if (!awaitingTimeSync) return;
                awaitingTimeSync = false;
                handler.removeCallbacks(syncTimeout);
                if (cb != null && device != null) cb.onConnected(device);
                break;
            case PKT_INFO:
                if (device == null) return;
                device.applyInfo(payload);
                if (cb != null) cb.onDeviceInfoUpdated(device);
                break;
            case CMD_FILE_LIST:
                handler.post(new DispatchTask(15, this, parseFileList(payload)));
                break;
            case CMD_WIFI_POWER:
                wifiPoweredOff = payload.length > 0 && payload[0] == 0;
                break;
            case PKT_OTA_BEGIN:
            case PKT_OTA_DATA:
            case PKT_OTA_END:
                handleOtaAck(cmd, payload);
                break;
            default:
                Log.d(TAG, "unhandled packet " + cmd);
                break;
        }
    }

    /**
     * The parseNames layout: a count byte, then 42-byte records of size (4), duration in seconds
     * (4), 2 reserved bytes and the zero-padded name (32).
     */
    static List<LORRALIABleFile> parseFileList(byte[] payload) {
        List<String> names = OpusWavUtil.parseNames(payload);
        List<LORRALIABleFile> files = new ArrayList<>();
        ByteBuffer b = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0, n = 0; n < names.size(); i++) {
            int at = 1 + i * 42;
            // parseNames skips records without a name; so does this walk, to stay aligned with it.
            if (payload[at + 10] == 0) continue;
            files.add(new LORRALIABleFile(names.get(n++), b.getInt(at) & 0xffffffffL, b.getInt(at + 4)));
        }
        return files;
    }

    /** DispatchTask kind 15: the file list becomes the connected device's and is reported. */
    public void handleList(List list) {
        LORRALIABleDevice device = connectedDevice;
        if (device != null) device.fileList = list;
        LORRALIABleCallback cb = callback;
        if (cb != null) cb.onFileListReceived(list);
    }

    /** Writes a BLE download to name.part and renames it to name once the announced size is in. */
    void receiveFileBytes(byte[] data) {
        try {
            if (downloadFile == null) {
                if (data.length < 49 || data[0] != 0x12 || data[1] != 0x5B || (data[2] & 0xff) != PKT_NAME) return;
                String name = LORRALIABleDevice.text(data, 7, 32);
                downloadTotal = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(43) & 0xffffffffL;
                downloadFile = findFile(name, downloadTotal);
                File part = localFile(downloadFile.fileName + ".part");
                part.getParentFile().mkdirs();
                downloadOut = new FileOutputStream(part);
                data = new byte[0];
            }
            LORRALIABleFile file = downloadFile;
            downloadOut.write(data);
            downloadReceived += data.length;
            int progress = downloadTotal > 0 ? (int) Math.min(100, downloadReceived * 100 / downloadTotal) : 100;
            if (progress != downloadProgress) {
                downloadProgress = progress;
                if (callback != null) callback.onDownloadProgress(file, progress);
            }
            if (downloadReceived < downloadTotal) return;
            downloadOut.close();
            File done = localFile(file.fileName);
            localFile(file.fileName + ".part").renameTo(done);
            resetDownloadState();
            if (callback != null) callback.onDownloadComplete(file, done.getAbsolutePath());
        } catch (IOException e) {
            Log.e(TAG, "download failed", e);
            resetDownloadState();
        }
    }

    private LORRALIABleFile findFile(String name, long size) {
        LORRALIABleDevice device = connectedDevice;
        if (device != null) {
            for (LORRALIABleFile f : device.fileList) {
                if (OpusWavUtil.isSameIdentifier(f.fileName, name)) return f;
            }
        }
        return new LORRALIABleFile(name, size, 0);
    }

    /** Ends a download in progress; its part file stays. */
    public void resetDownloadState() {
        try {
            if (downloadOut != null) downloadOut.close();
        } catch (IOException e) { /* ignore */ }
        downloadOut = null;
        downloadFile = null;
        downloadTotal = 0;
        downloadReceived = 0;
        downloadProgress = -1;
    }

    private File localFile(String fileName) {
        return new File(new File(context.getFilesDir(), "recordings"), new File(fileName).getName());
    }

    public boolean isDownloaded(String fileName) {
        return context != null && localFile(fileName).length() > 0;
    }

    /** Where the recording is, or will be, saved; "" before init. */
    public String getLocalPath(String fileName) {
        return context == null ? "" : localFile(fileName).getAbsolutePath();
    }

    public long getLastAudioFileRxMs() {
        return lastAudioFileRxMs;
    }

    /** Asks the device to pause (true) or resume its file sync. */
    public void pauseSyncFile(boolean pause) {
        sendCommand(OpusWavUtil.buildCommandWithValue(CMD_SYNC_PAUSE, pause ? 1 : 0));
    }

    /**
     * Asks the device to send file over BLE, on the audio-file characteristic; onDownloadProgress
     * and onDownloadComplete follow. A download in progress is dropped.
     */
    public void startSyncFile(LORRALIABleFile file) {
        resetDownloadState();
        sendCommand(OpusWavUtil.buildNamePacket(file.fileName, 0));
    }

    /** Asks the device to send fileName over Wi-Fi from offset. */
    public void startWifiSyncFile(String fileName, long offset) {
        sendCommand(OpusWavUtil.buildNamePacket(fileName, (int) offset));
    }

    /**
     * Asks for the device's hotspot, which opens its Wi-Fi: a new generation, so the close check of
     * an earlier session (DelayedCheckTask) stops, and the power-off seen then no longer counts.
     */
    public void queryWifiHotspotMode() {
        wifiGeneration++;
        wifiPoweredOff = false;
        sendCommand(OpusWavUtil.buildCommand(CMD_WIFI_MODE));
    }

    public void queryWifiHotspotPassword() {
        sendCommand(OpusWavUtil.buildCommand(CMD_WIFI_PASSWORD));
    }

    /** Asks the device to power its Wi-Fi off; its Wi-Fi power packet sets wifiPoweredOff. */
    public void closeWifi() {
        sendCommand(OpusWavUtil.buildCommandWithValue(CMD_WIFI_POWER, 0));
    }

    /** DelayedCheckTask saw the device's Wi-Fi off for this generation. */
    public void completeWifiClose(long token) {
        Log.d(TAG, "wifi closed, generation " + token);
    }

    /**
     * Updates the connected device's firmware from request's URL or local file; callback hears
     * how it goes, on the main looper.
     */
    public void startOta(OTARequest request, OTACallback callback) {
        otaCallback = callback;
        handler.post(new DispatchTask(14, this, request));
    }

    /** DispatchTask kind 14: a URL is downloaded first (SdkTask kind 8, off the main looper). */
    public void handleOtaRequest(OTARequest request) {
        otaResponse = new OTAResponse(request);
        otaInProgress = true;
        otaFinishing = false;
        otaAllConfirmed = false;
        otaPackets = null;
        armOtaTimeout();
        if (!request.hasUrl()) {
            sendFirmware(request.hasLocalFile() ? new File(request.getFilePath()) : null);
            return;
        }
        notifyOtaStatus(OTAResponse.Status.DOWNLOADING);
        new Thread(new SdkTask(this, 8, otaResponse), "ota-download").start();
    }

    /** Downloads into files/ota, posting progress and the outcome as SdkTask kind 7. */
    void downloadFirmware(OTAResponse update) {
        OTAResponse result = new OTAResponse(update.request);
        HttpURLConnection conn = null;
        try {
            URL url = new URL(update.request.getFirmwareUrl());
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + conn.getResponseCode());
            long total = conn.getContentLengthLong();
            String name = new File(url.getPath()).getName();
            File file = new File(new File(context.getFilesDir(), "ota"), name.isEmpty() ? "firmware.bin" : name);
            file.getParentFile().mkdirs();
            try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                long done = 0;
                int last = -1;
                for (int n; otaResponse == update && (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    done += n;
                    int progress = total > 0 ? (int) Math.min(100, done * 100 / total) : 0;
                    if (progress == last) continue;
                    last = progress;
                    OTAResponse step = new OTAResponse(update.request);
                    step.status = OTAResponse.Status.DOWNLOADING;
                    step.progress = progress;
                    step.transferredBytes = done;
                    step.totalBytes = total;
                    handler.post(new SdkTask(this, 7, step));
                }
            }
            result.status = OTAResponse.Status.DOWNLOAD_SUCCESS;
            result.filePath = file.getAbsolutePath();
        } catch (IOException e) {
            result.status = OTAResponse.Status.DOWNLOAD_FAILED;
            result.errorCode = OTAResponse.ErrorCode.DOWNLOAD_FAILED;
            result.errorMessage = "download failed: " + e.getMessage();
        } finally {
            if (conn != null) conn.disconnect();
        }
        handler.post(new SdkTask(this, 7, result));
    }

    /** SdkTask kind 7: a step of the download, on the main looper; stale ones are dropped. */
    void handleOtaEvent(OTAResponse event) {
        OTAResponse update = otaResponse;
        OTACallback cb = otaCallback;
        if (!otaInProgress || update == null || event.request != update.request) return;
        if (event.status == OTAResponse.Status.DOWNLOADING) {
            armOtaTimeout();
            update.progress = event.progress;
            update.transferredBytes = event.transferredBytes;
            update.totalBytes = event.totalBytes;
            if (cb != null) cb.onDownloadProgress(event.progress, event.transferredBytes, event.totalBytes);
        } else if (event.status == OTAResponse.Status.DOWNLOAD_SUCCESS) {
            if (cb != null) cb.onDownloadComplete(event.filePath);
            notifyOtaStatus(OTAResponse.Status.DOWNLOAD_SUCCESS);
            sendFirmware(new File(event.filePath));
        } else {
            failOta(event.errorCode, event.errorMessage);
        }
    }

    /** Checks the firmware (presence, md5 when the request has one), packetizes it and begins. */
    private void sendFirmware(File file) {
        OTAResponse update = otaResponse;
        if (file == null || !file.isFile()) {
            failOta(OTAResponse.ErrorCode.FILE_NOT_FOUND, "firmware not found: " + file);
            return;
        }
        byte[] image = new byte[(int) file.length()];
        byte[] md5;
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(image);
            md5 = MessageDigest.getInstance("MD5").digest(image);
        } catch (IOException | NoSuchAlgorithmException e) {
            failOta(OTAResponse.ErrorCode.FILE_NOT_FOUND, "firmware unreadable: " + e.getMessage());
            return;
        }
        String hex = String.format("%032x", new BigInteger(1, md5));
        String expected = update.request.getMd5();
        if (expected != null && !expected.isEmpty() && !expected.equalsIgnoreCase(hex)) {
            failOta(OTAResponse.ErrorCode.MD5_MISMATCH, "md5 " + hex + ", expected " + expected);
            return;
        }
        if (gatt == null || (otaChar == null && otaFallbackChar == null)) {
            failOta(OTAResponse.ErrorCode.DEVICE_DISCONNECTED, "device not connected");
            return;
        }
        update.filePath = file.getAbsolutePath();
        update.fileSize = image.length;
        update.totalBytes = image.length;
        update.transferredBytes = 0;
        update.progress = 0;
        int chunk = Math.max(1, mtu - 12);
        List<byte[]> packets = new ArrayList<>();
        for (int at = 0; at < image.length; at += chunk) {
            int n = Math.min(chunk, image.length - at);
            packets.add(OpusWavUtil.buildPacket(PKT_OTA_DATA,
                    ByteBuffer.allocate(4 + n).order(ByteOrder.LITTLE_ENDIAN).putInt(at).put(image, at, n).array()));
        }
        otaPackets = packets;
        notifyOtaStatus(OTAResponse.Status.PREPARING);
        sendOta(OpusWavUtil.buildPacket(PKT_OTA_BEGIN,
                ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(image.length).put(md5).array()));
    }

    /** The device confirmed a begin, data or end packet: the next one goes out. */
    private void handleOtaAck(int cmd, byte[] payload) {
        List<byte[]> packets = otaPackets;
        OTAResponse update = otaResponse;
        if (!otaInProgress || packets == null || otaAllConfirmed) return;
        if (payload.length < 1 || payload[0] != 0) {
            failOta(cmd == PKT_OTA_END ? OTAResponse.ErrorCode.VERIFY_FAILED : OTAResponse.ErrorCode.TRANSFER_FAILED,
                    "device refused packet " + cmd + " at " + update.transferredBytes);
            return;
        }
        armOtaTimeout();
        if (cmd == PKT_OTA_END) {
            // The link drop that follows is the success (GattCallback).
            if (otaFinishing) otaAllConfirmed = true;
            return;
        }
        if (cmd == PKT_OTA_BEGIN) {
            notifyOtaStatus(OTAResponse.Status.TRANSFERRING);
        } else {
            // A confirmation of anything but the packet outstanding is stale.
            if (packets.isEmpty() || payload.length < 5 || ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).getInt(1)
                    != ByteBuffer.wrap(packets.get(0)).order(ByteOrder.LITTLE_ENDIAN).getInt(6)) return;
            update.transferredBytes += packets.remove(0).length - 12;
            int progress = update.totalBytes > 0 ? (int) (update.transferredBytes * 100 / update.totalBytes) : 100;
            OTACallback cb = otaCallback;
            if (progress != update.progress && cb != null) cb.onTransferProgress(progress);
            update.progress = progress;
        }
        if (!packets.isEmpty()) {
            sendOta(packets.get(0));
        } else if (!otaFinishing) {
            otaFinishing = true;
            notifyOtaStatus(OTAResponse.Status.VERIFYING);
            sendOta(OpusWavUtil.buildPacket(PKT_OTA_END, null));
        }
    }

    /** Ends the update in DOWNLOAD_FAILED or FAILED with code; nothing if none is running. */
    void failOta(OTAResponse.ErrorCode code, String message) {
        if (!otaInProgress) return;
        Log.w(TAG, "OTA failed: " + code + " " + message);
        handler.removeCallbacks(otaTimeout);
        otaInProgress = false;
        otaFinishing = false;
        otaAllConfirmed = false;
        otaPackets = null;
        otaResponse.errorCode = code;
        otaResponse.errorMessage = message;
        notifyOtaStatus(code == OTAResponse.ErrorCode.DOWNLOAD_FAILED ? OTAResponse.Status.DOWNLOAD_FAILED : OTAResponse.Status.FAILED);
        // onFailed follows the status, as onSuccess does (GattCallback).
        handler.post(new SdkTask(this, 10, otaResponse));
    }

    private void armOtaTimeout() {
        handler.removeCallbacks(otaTimeout);
        handler.postDelayed(otaTimeout, OTA_TIMEOUT_MS);
    }

    /** Queues an OTA packet on the OTA characteristic, or the audio-file one without it. */
    private synchronized void sendOta(byte[] packet) {
        BluetoothGattCharacteristic chr = otaChar != null ? otaChar : otaFallbackChar;
        if (chr == null) return;
        writeQueue.add(new Pair<>(chr, packet));
        drainWriteQueue();
    }

    /** DispatchTask kind 16: the status, with the update's progress and error, reaches the OTA callback. */
    public void handleOtaStatus(OTAResponse.Status status) {
        OTACallback cb = otaCallback;
        OTAResponse update = otaResponse;
        if (cb == null) return;
        OTAResponse response = new OTAResponse(update == null ? null : update.request);
        response.setStatus(status);
        if (update != null) {
            response.progress = update.progress;
            response.transferredBytes = update.transferredBytes;
            response.totalBytes = update.totalBytes;
            response.filePath = update.filePath;
            response.fileSize = update.fileSize;
            if (response.isFailed()) {
                response.errorCode = update.errorCode;
                response.errorMessage = update.errorMessage;
            }
        }
        cb.onStatusChanged(response);
    }

    public void notifyOtaStatus(OTAResponse.Status status) {
        handler.post(new DispatchTask(16, this, status));
    }
}
