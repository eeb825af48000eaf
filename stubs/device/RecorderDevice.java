// Stand-in for the recording device: plays it, and the phone's Bluetooth stack, over Robolectric's Bluetooth shadows.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.opus.OpusWavUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * A recorder holding the recordings of a folder. It advertises its name and service, accepts one
 * GATT link, and answers what is written on its command characteristic: short commands
 * 55 AA 01 cmd [value] (command) and 5B12 packets (packet), replying on the RX characteristic and
 * sending files on the audio-file one; firmware updates come on the OTA one (ota()). Everything the phone's stack reports reaches the app
 * posted on the main looper, as a real stack's binder thread would, one write outstanding at a
 * time. Add a case to command/packet/onCharacteristicWrite to teach it more.
 */
public class RecorderDevice extends BluetoothGattCallback implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    public static final UUID SERVICE = uuid("0011200a");
    public static final UUID RECORD = uuid("0011201a");
    public static final UUID TX = uuid("0011202a");
    public static final UUID RX = uuid("0011203a");
    public static final UUID AUDIO_FILE = uuid("0011204a");
    public static final UUID OTA = uuid("0011206a");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Opus at 16 kbit/s: how a recording's size gives its duration. */
    static final int BYTES_PER_SECOND = 2000;
    static final long STREAM_INTERVAL_MS = 10;
    /** After a confirmed update the device restarts: the link drops this much later. */
    static final long INSTALL_MS = 500;

    public final String name;
    public final BluetoothDevice device;
    public final File recordings;
    public final Handler handler = new Handler(Looper.getMainLooper());

    // The device's own state, reported by its info packet (see report()).
    public int battery = 80;
    public boolean charging;
    public boolean recording;
    public boolean paused;
    public long recordSeconds;
    public String recordingName = "";
    public int deviceType = 1;
    public int chipType = 20;
    public int audioFormat = 1;
    public long storageTotal = 4L << 30;
    public String firmware = "1.2.0";
    public String sn;
    public boolean wifiSupported = true;
    public boolean wifiOn;
    /** Epoch seconds of the last time sync. */
    public long clock;
    /** False: out of range, connection attempts are never answered. */
    public boolean connectable = true;
    /** True: the firmware hangs; writes get no response and commands no reply. */
    public boolean frozen;
    /** False: a firmware without the OTA characteristic; updates come on the (writable) audio-file one. */
    public boolean otaCharacteristic = true;
    /** The image the last confirmed update installed; null before any. */
    public byte[] installed;
    /** What the link carried to the device, in order: "enable <uuid>" and the hex of each write. */
    public final List<String> log = new ArrayList<>();

    // The link.
    public BluetoothGatt gatt;
    BluetoothGattCallback app;
    int mtu = 23;
    final Set<UUID> subscribed = new HashSet<>();
    final List<BluetoothGattCharacteristic> chars = new ArrayList<>();

    // The file being sent on the audio-file characteristic.
    byte[] stream;
    int streamPos;
    boolean streamPaused;
    final Runnable streamStep = this::sendStreamChunk;

    // The update being received (see ota()).
    ByteArrayOutputStream otaImage;
    int otaSize;
    final byte[] otaMd5 = new byte[16];

    public RecorderDevice(String name, String address, File recordings, BluetoothAdapter adapter) {
        this.name = name;
        this.recordings = recordings;
        this.sn = "SN" + address.replace(":", "");
        this.device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this);
    }

    /** Turns the phone's Bluetooth on and puts a recorder holding the files of recordings in range. */
    public static RecorderDevice install(Context context, String name, String address, File recordings) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        RecorderDevice d = new RecorderDevice(name, address, recordings, adapter);
        d.advertise(adapter.getBluetoothLeScanner());
        return d;
    }

    public static RecorderDevice install(Context context, File recordings) {
        return install(context, "LORRALIA_5A3C", "C0:FF:EE:00:5A:3C", recordings);
    }

    static UUID uuid(String head) {
        return UUID.fromString(head + "-0000-1000-8000-00805f9b34fb");
    }

    /** Scans started from now on see the advertisement; scans already running get it at once. */
    public void advertise(BluetoothLeScanner scanner) {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer adv = ByteBuffer.allocate(3 + 2 + nameBytes.length + 18).order(ByteOrder.LITTLE_ENDIAN);
        adv.put((byte) 2).put((byte) ScanRecord.DATA_TYPE_FLAGS).put((byte) 6);
        adv.put((byte) (1 + nameBytes.length)).put((byte) ScanRecord.DATA_TYPE_LOCAL_NAME_COMPLETE).put(nameBytes);
        adv.put((byte) 17).put((byte) ScanRecord.DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE);
        adv.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv.array()), -55, SystemClock.elapsedRealtimeNanos());
        shadowOf(scanner).addScanResult(result);
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    // ==================== the phone's stack ====================

    @Override
    public void onNewGattConnection(BluetoothGatt newGatt) {
        if (!connectable) return;
        endLink();
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(this);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        chars.clear();
        for (Object[] c : new Object[][] {{TX, write}, {RX, notify}, {AUDIO_FILE, otaCharacteristic ? notify : notify | write}, {RECORD, notify}, {OTA, write | notify}}) {
            if (c[0] == OTA && !otaCharacteristic) continue;
            BluetoothGattCharacteristic chr = new BluetoothGattCharacteristic((UUID) c[0], (Integer) c[1],
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if (((Integer) c[1] & notify) != 0) {
                chr.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
                shadow.allowCharacteristicNotification(chr);
            }
            service.addCharacteristic(chr);
            chars.add(chr);
        }
        shadow.addDiscoverableService(service);
        handler.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** The link drops from the device's side (out of range, powered off): status 8 is a supervision timeout. */
    public void dropLink(int status) {
        BluetoothGatt g = gatt;
        if (g == null) return;
        endLink();
        toApp(g, a -> a.onConnectionStateChange(g, status, BluetoothProfile.STATE_DISCONNECTED));
    }

    void endLink() {
        gatt = null;
        subscribed.clear();
        stopStream();
        otaImage = null;
        mtu = 23;
    }

    /** Delivers a stack event to the app later on the main looper, unless the app closed that gatt. */
    void toApp(BluetoothGatt g, Consumer<BluetoothGattCallback> event) {
        BluetoothGattCallback a = app;
        handler.post(() -> {
            if (!shadowOf(g).isClosed()) event.accept(a);
        });
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        if (g != gatt) return;
        if (newState == BluetoothProfile.STATE_DISCONNECTED) endLink();
        toApp(g, a -> a.onConnectionStateChange(g, status, newState));
    }

    @Override
    public void onMtuChanged(BluetoothGatt g, int requested, int status) {
        if (g != gatt) return;
        mtu = Math.min(requested, 247);
        int agreed = mtu;
        toApp(g, a -> a.onMtuChanged(g, agreed, status));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        if (g == gatt) toApp(g, a -> a.onServicesDiscovered(g, status));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        if (g != gatt) return;
        UUID chr = descriptor.getCharacteristic().getUuid();
        log.add("enable " + chr);
        if (frozen) return;
        if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
            subscribed.remove(chr);
        } else {
            subscribed.add(chr);
        }
        toApp(g, a -> a.onDescriptorWrite(g, descriptor, BluetoothGatt.GATT_SUCCESS));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic chr, int status) {
        if (g != gatt) return;
        byte[] value = chr.getValue().clone();
        log.add(hex(value));
        if (frozen) return;
        // Like Android, one write at a time: the next is refused until this one's response is in.
        ShadowBluetoothGatt shadow = shadowOf(g);
        shadow.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        toApp(g, a -> {
            shadow.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
            a.onCharacteristicWrite(g, chr, BluetoothGatt.GATT_SUCCESS);
        });
        if (chr.getUuid().equals(TX)) handler.post(() -> received(value));
        if (chr.getUuid().equals(OTA) || chr.getUuid().equals(AUDIO_FILE)) handler.post(() -> ota(value));
    }

    /** Sends value on chr in MTU-sized notifications, if the app enabled them. */
    public void notify(UUID chr, byte[] value) {
        BluetoothGatt g = gatt;
        if (g == null || !subscribed.contains(chr)) return;
        BluetoothGattCharacteristic c = characteristic(chr);
        for (int at = 0; at < value.length; at += mtu - 3) {
            byte[] part = Arrays.copyOfRange(value, at, Math.min(value.length, at + mtu - 3));
            toApp(g, a -> a.onCharacteristicChanged(g, c, part));
        }
    }

    BluetoothGattCharacteristic characteristic(UUID uuid) {
        for (BluetoothGattCharacteristic c : chars) {
            if (c.getUuid().equals(uuid)) return c;
        }
        return null;
    }

    // ==================== the firmware ====================

    void received(byte[] value) {
        if (gatt == null || frozen) return;
        if (value.length >= 4 && value[0] == 0x55 && value[1] == (byte) 0xAA) {
            command(value[3] & 0xff, value.length > 4 ? value[4] & 0xff : -1);
        } else if (value.length >= 8 && value[0] == 0x12 && value[1] == 0x5B) {
            int len = (value[4] & 0xff) | (value[5] & 0xff) << 8;
            packet(value[2] & 0xff, Arrays.copyOfRange(value, 6, Math.min(value.length, 6 + len)));
        }
    }

    /** A short command 55 AA 01 cmd [value]; value is -1 when none came. */
    protected void command(int cmd, int value) {
        switch (cmd) {
            case 1:
                // The handshake: the device answers with its state.
                report();
                break;
            case 3:
                reply(3, fileList());
                break;
            case 4:
                streamPaused = value == 1;
                handler.removeCallbacks(streamStep);
                if (!streamPaused && stream != null) handler.post(streamStep);
                break;
            case 5:
                wifiOn = value == 1;
                reply(5, new byte[] {(byte) (wifiOn ? 1 : 0)});
                break;
            default:
                break;
        }
    }

    /** A 5B12 packet with its payload. */
    protected void packet(int cmd, byte[] payload) {
        switch (cmd) {
            case 1:
                // Time sync: the clock is set, and acknowledged with an empty packet.
                clock = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
                reply(1, new byte[0]);
                break;
            case 32: {
                // Send a file from an offset: its name (32) after a leading byte, 4 zero bytes, the offset.
                int end = 1;
                while (end < 33 && payload[end] != 0) end++;
                String file = new String(payload, 1, end - 1, StandardCharsets.UTF_8);
                startStream(file, ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).getInt(37));
                break;
            }
            default:
                break;
        }
    }

    void reply(int cmd, byte[] payload) {
        notify(RX, OpusWavUtil.buildPacket(cmd, payload));
    }

    /** Sends the device's state as its info packet (the handshake reply; call it after a change). */
    public void report() {
        ByteBuffer b = ByteBuffer.allocate(90).order(ByteOrder.LITTLE_ENDIAN);
        int flags = (recording ? 1 : 0) | (paused ? 2 : 0) | (charging ? 4 : 0) | (wifiSupported ? 8 : 0);
        b.put((byte) battery).put((byte) flags).put((byte) deviceType).put((byte) chipType).put((byte) audioFormat).put((byte) 0);
        long used = 0;
        for (File f : files()) used += f.length();
        b.putLong(used).putLong(storageTotal).putInt((int) recordSeconds);
        text(b, 26, firmware, 16);
        text(b, 42, sn, 16);
        text(b, 58, recordingName, 32);
        reply(2, b.array());
    }

    static void text(ByteBuffer b, int at, String s, int max) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        b.position(at);
        b.put(bytes, 0, Math.min(max, bytes.length));
    }

    List<File> files() {
        File[] all = recordings.listFiles(File::isFile);
        List<File> list = new ArrayList<>(Arrays.asList(all == null ? new File[0] : all));
        list.sort((x, y) -> x.getName().compareTo(y.getName()));
        return list;
    }

    /** A count byte, then per recording: size (4), duration in seconds (4), 2 reserved, name (32). */
    byte[] fileList() {
        List<File> files = files();
        int n = Math.min(255, files.size());
        ByteBuffer b = ByteBuffer.allocate(1 + n * 42).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) n);
        for (int i = 0; i < n; i++) {
            File f = files.get(i);
            b.putInt((int) f.length()).putInt((int) (f.length() / BYTES_PER_SECOND)).putShort((short) 0);
            text(b, 11 + i * 42, f.getName(), 32);
            b.position(1 + (i + 1) * 42);
        }
        return b.array();
    }

    /** The name packet with the byte count that follows, then the bytes, one notification each 10 ms. */
    void startStream(String fileName, int offset) {
        stopStream();
        File f = new File(recordings, fileName);
        if (!f.isFile()) return;
        try {
            byte[] all = Files.readAllBytes(f.toPath());
            stream = Arrays.copyOfRange(all, Math.min(offset, all.length), all.length);
        } catch (IOException e) {
            return;
        }
        streamPos = 0;
        notify(AUDIO_FILE, OpusWavUtil.buildNamePacket(fileName, stream.length));
        handler.postDelayed(streamStep, STREAM_INTERVAL_MS);
    }

    void sendStreamChunk() {
        if (stream == null || streamPaused || gatt == null) return;
        int n = Math.min(mtu - 3, stream.length - streamPos);
        notify(AUDIO_FILE, Arrays.copyOfRange(stream, streamPos, streamPos + n));
        streamPos += n;
        if (streamPos < stream.length) {
            handler.postDelayed(streamStep, STREAM_INTERVAL_MS);
        } else {
            stream = null;
        }
    }

    void stopStream() {
        handler.removeCallbacks(streamStep);
        stream = null;
        streamPaused = false;
    }

    // ==================== the firmware update ====================

    /**
     * An OTA packet, on the OTA characteristic (the audio-file one without it): 64 begin (image
     * size (4), MD5 (16)), 65 data (offset (4), bytes), 66 end. Each is confirmed on RX under its
     * command: status (0 ok, 1 refused), and for data the offset. Data must carry the next offset;
     * an end is refused unless size and MD5 match what came. After a confirmed end the device
     * installs the image and restarts, which drops the link INSTALL_MS later.
     */
    void ota(byte[] value) {
        if (gatt == null || frozen || value.length < 8 || value[0] != 0x12 || value[1] != 0x5B) return;
        int len = Math.min((value[4] & 0xff) | (value[5] & 0xff) << 8, value.length - 8);
        ByteBuffer p = ByteBuffer.wrap(value, 6, len).slice().order(ByteOrder.LITTLE_ENDIAN);
        switch (value[2] & 0xff) {
            case 64:
                otaSize = p.getInt();
                p.get(otaMd5);
                otaImage = new ByteArrayOutputStream();
                reply(64, new byte[] {0});
                break;
            case 65: {
                int offset = p.getInt();
                boolean ok = otaImage != null && offset == otaImage.size();
                if (ok) otaImage.write(value, 10, len - 4);
                reply(65, ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) (ok ? 0 : 1)).putInt(offset).array());
                break;
            }
            case 66: {
                byte[] image = otaImage == null ? new byte[0] : otaImage.toByteArray();
                boolean ok = otaImage != null && image.length == otaSize && Arrays.equals(md5(image), otaMd5);
                otaImage = null;
                reply(66, new byte[] {(byte) (ok ? 0 : 1)});
                if (!ok) break;
                installed = image;
                // 19: the device ended the link.
                BluetoothGatt link = gatt;
                handler.postDelayed(() -> {
                    if (gatt == link) dropLink(19);
                }, INSTALL_MS);
                break;
            }
            default:
                break;
        }
    }

    static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] value) {
        StringBuilder s = new StringBuilder();
        for (byte v : value) s.append(String.format("%02x", v));
        return s.toString();
    }
}
