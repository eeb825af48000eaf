// Stand-in for the recorder's Wi-Fi hotspot: opens it through Robolectric's Wi-Fi and connectivity shadows and serves recordings on this machine.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkAgentSpecifier;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Handler;
import android.os.Looper;

import app.opus.OpusWavUtil;

import com.lorralia.blesdk.wifi.LORRALIAWifiTransferConstants;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

import wifi.transfer.TransportType;

/**
 * The recorder's hotspot and its file server, in the transport its firmware speaks. open() puts
 * the SSID in the phone's scan results and answers the phone's network requests for it (the right
 * password gets the network, with a 192.168.11.x or, for Telink, 192.168.200.x address; a wrong one
 * onUnavailable), and serves the recordings of a folder at the configured device host:
 * standard TCP (start signal 55 AA 99 66, then the file from the offset of the last BLE sync
 * request, after the 49-byte name packet when from 0), UDP (55 AA 99 66 answered 11 22 AA BB; 07
 * and a 4-byte offset start the datagrams of the file the BLE sync request named) and Telink TCP
 * (the 0x20 name packet answered 0x20 [1, status], then 0x17 chunks: offset, length, size, name,
 * data). syncFile is the BLE sync request; close() ends it all.
 */
public class RecorderHotspot {
    static final byte[] START = {0x55, (byte) 0xAA, (byte) 0x99, 0x66};
    static final byte[] REPLY = {0x11, 0x22, (byte) 0xAA, (byte) 0xBB};
    static final int CHUNK = 4096;

    public final Context context;
    public final TransportType transport;
    public final File recordings;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public String ssid;
    public String password = "rec5A3C-77";
    /** Once: the stream in progress breaks off (connection closed, datagrams stop) after this many file bytes. */
    public volatile long dropAt = -1;
    /** This many stream requests get no data, as if lost. */
    public volatile int ignoreRequests;
    /** The offset of each stream request served, in order. */
    public final List<Long> served = Collections.synchronizedList(new ArrayList<>());

    public boolean opened;
    public Network network;
    String syncName;
    long syncOffset;
    final List<Closeable> open = Collections.synchronizedList(new ArrayList<>());
    volatile int udpStream;

    public RecorderHotspot(Context context, TransportType transport, File recordings) {
        this.context = context.getApplicationContext();
        this.transport = transport;
        this.recordings = recordings;
        this.ssid = (transport == TransportType.UDP ? LORRALIAWifiTransferConstants.WIFI_SSID_PREFIX
                : transport == TransportType.NET_PAYLOAD ? LORRALIAWifiTransferConstants.TELINK_SSID_PREFIX
                : LORRALIAWifiTransferConstants.LEGACY_SSID_PREFIX) + "5A3C";
    }

    ConnectivityManager connectivity() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Turns the hotspot on; a second call does nothing. */
    public void open() throws IOException {
        if (opened) return;
        ScanResult seen = new ScanResult();
        seen.SSID = ssid;
        seen.BSSID = "02:00:00:00:5a:3c";
        seen.capabilities = "[WPA2-PSK-CCMP][ESS]";
        seen.level = -45;
        seen.frequency = 2437;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(List.of(seen));
        network = ShadowNetwork.newInstance(0x5a3c);
        LinkProperties link = new LinkProperties();
        int subnet = transport == TransportType.NET_PAYLOAD ? 200 : 11;
        link.addLinkAddress(new LinkAddress(InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, (byte) subnet, 2}), 24));
        shadowOf(connectivity()).setLinkProperties(network, link);
        boolean telink = transport == TransportType.NET_PAYLOAD;
        InetSocketAddress at = new InetSocketAddress(telink ? LORRALIAWifiTransferConstants.TELINK_TCP_HOST : LORRALIAWifiTransferConstants.SOCKET_HOST,
                telink ? LORRALIAWifiTransferConstants.TELINK_TCP_PORT : LORRALIAWifiTransferConstants.AUDIO_PORT);
        // The ports are the device's own: another run of these tests may hold one for a while.
        for (int tries = 0; open.isEmpty(); tries++) {
            try {
                if (transport == TransportType.UDP) {
                    DatagramSocket s = new DatagramSocket(at);
                    open.add(s);
                    thread(() -> serveUdp(s));
                } else {
                    ServerSocket server = new ServerSocket();
                    server.setReuseAddress(true);
                    server.bind(at);
                    open.add(server);
                    thread(() -> {
                        while (true) {
                            Socket c = server.accept();
                            open.add(c);
                            thread(() -> {
                                if (telink) serveTelink(c); else serveStd(c);
                            });
                        }
                    });
                }
            } catch (BindException e) {
                if (tries == 150) throw e;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException stop) {
                    throw e;
                }
            }
        }
        opened = true;
        handler.post(this::associate);
    }

    /** Turns the hotspot off: the servers stop and the network is lost. */
    public void close() {
        if (!opened) return;
        opened = false;
        synchronized (open) {
            for (Closeable c : open) {
                try { c.close(); } catch (IOException ignored) {}
            }
            open.clear();
        }
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(List.of());
        shadowOf(connectivity()).setNetworkCapabilities(network, new NetworkCapabilities());
    }

    /** The BLE sync request: send name from offset over Wi-Fi. */
    public synchronized void syncFile(String name, long offset) {
        syncName = name;
        syncOffset = offset;
        notifyAll();
    }

    /** The request the BLE sync named, waiting a while for it; consumed unless keep. */
    synchronized Object[] syncRequest(boolean keep) throws InterruptedException {
        for (int i = 0; i < 50 && syncName == null; i++) wait(100);
        Object[] r = syncName == null ? null : new Object[] {syncName, syncOffset};
        if (!keep) syncName = null;
        return r;
    }

    boolean ignored() {
        if (ignoreRequests <= 0) return false;
        ignoreRequests--;
        return true;
    }

    /** How many of the next n file bytes of a stream that sent so many go out: fewer where it breaks off. */
    int keep(long sent, int n) {
        long d = dropAt;
        if (d < 0 || sent + n <= d) return n;
        dropAt = -1;
        return (int) Math.max(0, d - sent);
    }

    byte[] read(String name) throws IOException {
        File f = new File(recordings, new File(name).getName());
        return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    // ==================== the phone joins ====================

    /**
     * Answers each request for this SSID as an access point would: the network becomes available
     * to it (and to plain Wi-Fi requests) when its passphrase is right; a wrong one is refused.
     */
    void associate() {
        if (!opened) return;
        ConnectivityManager cm = connectivity();
        Map<ConnectivityManager.NetworkCallback, Object> registered = ReflectionHelpers.getStaticField(ShadowConnectivityManager.class, "networkCallbacks");
        for (Map.Entry<ConnectivityManager.NetworkCallback, Object> e : Map.copyOf(registered).entrySet()) {
            NetworkRequest request = ReflectionHelpers.getField(e.getValue(), "request");
            if (!(request.getNetworkSpecifier() instanceof WifiNetworkSpecifier)) continue;
            WifiNetworkSpecifier asked = (WifiNetworkSpecifier) request.getNetworkSpecifier();
            Set<Network> given = ReflectionHelpers.getField(e.getValue(), "availableNetworks");
            if (asked.ssidPatternMatcher.match(ssid) && !("\"" + password + "\"").equals(asked.wifiConfiguration.preSharedKey) && given.add(network)) {
                e.getKey().onUnavailable();
            }
        }
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.BSSID = "02:00:00:00:5a:3c";
        config.setSecurityParams(WifiConfiguration.SECURITY_TYPE_PSK);
        NetworkCapabilities caps = new NetworkCapabilities().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED)
                .setNetworkSpecifier(new WifiNetworkAgentSpecifier(config, ScanResult.WIFI_BAND_24_GHZ, true));
        shadowOf(cm).setNetworkCapabilities(network, caps);
        handler.postDelayed(this::associate, 100);
    }

    // ==================== the file servers ====================

    interface Job {
        void run() throws Exception;
    }

    void thread(Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (Exception ignored) {
                // A closed socket ends its server or connection.
            }
        }, "recorder-hotspot");
        t.setDaemon(true);
        t.start();
    }

    /** Standard TCP: each start signal streams the file of the last BLE sync request. */
    void serveStd(Socket c) throws Exception {
        DataInputStream in = new DataInputStream(c.getInputStream());
        OutputStream out = c.getOutputStream();
        byte[] signal = new byte[4];
        while (true) {
            in.readFully(signal);
            if (!Arrays.equals(signal, START)) continue;
            Object[] r = syncRequest(false);
            byte[] bytes = r == null ? null : read((String) r[0]);
            if (bytes == null || ignored()) continue;
            long offset = (Long) r[1];
            served.add(offset);
            if (offset == 0) out.write(OpusWavUtil.buildNamePacket((String) r[0], bytes.length));
            for (long at = offset, sent = 0; at < bytes.length; at += CHUNK) {
                int n = (int) Math.min(CHUNK, bytes.length - at);
                int k = keep(sent, n);
                out.write(bytes, (int) at, k);
                if (k < n) {
                    c.close();
                    return;
                }
                sent += n;
            }
            out.flush();
        }
    }

    /** UDP: the handshake is answered at once; each 07 request streams from its offset to its sender. */
    void serveUdp(DatagramSocket s) throws Exception {
        byte[] buf = new byte[64];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            s.receive(p);
            byte[] got = Arrays.copyOf(p.getData(), p.getLength());
            SocketAddress peer = p.getSocketAddress();
            if (Arrays.equals(got, START)) {
                s.send(new DatagramPacket(REPLY, REPLY.length, peer));
            } else if (got.length == 5 && got[0] == 7 && !ignored()) {
                long offset = ByteBuffer.wrap(got, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
                int stream = ++udpStream;
                thread(() -> streamUdp(s, peer, offset, stream));
            }
        }
    }

    void streamUdp(DatagramSocket s, SocketAddress peer, long offset, int stream) throws Exception {
        Object[] r = syncRequest(true);
        byte[] bytes = r == null ? null : read((String) r[0]);
        if (bytes == null) return;
        served.add(offset);
        for (long at = offset, sent = 0; at < bytes.length && stream == udpStream; at += 1024) {
            int n = (int) Math.min(1024, bytes.length - at);
            if (keep(sent, n) < n) return;
            s.send(new DatagramPacket(bytes, (int) at, n, peer));
            sent += n;
            // Paced, so the phone's receive buffer never overflows.
            if ((sent / 1024) % 16 == 0) Thread.sleep(1);
        }
    }

    /** Telink TCP: each 0x20 request is answered, then its file streams as 0x17 chunks. */
    void serveTelink(Socket c) throws Exception {
        DataInputStream in = new DataInputStream(c.getInputStream());
        OutputStream out = c.getOutputStream();
        while (true) {
            byte[] head = new byte[6];
            in.readFully(head);
            if (head[0] != 0x12 || head[1] != 0x5B) continue;
            byte[] payload = new byte[(head[4] & 0xff) | (head[5] & 0xff) << 8];
            in.readFully(payload);
            in.readFully(new byte[2]);
            if ((head[2] & 0xff) != 0x20 || payload.length < 41) continue;
            int end = 1;
            while (end < 33 && payload[end] != 0) end++;
            String name = new String(payload, 1, end - 1, StandardCharsets.UTF_8);
            long offset = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).getInt(37) & 0xffffffffL;
            byte[] bytes = read(name);
            out.write(OpusWavUtil.buildPacket(0x20, new byte[] {1, (byte) (bytes == null ? 1 : 0)}));
            if (bytes == null || ignored()) continue;
            served.add(offset);
            byte[] nameField = Arrays.copyOf(name.getBytes(StandardCharsets.UTF_8), 32);
            for (long at = offset, sent = 0; at < bytes.length; at += CHUNK) {
                int n = (int) Math.min(CHUNK, bytes.length - at);
                ByteBuffer chunk = ByteBuffer.allocate(42 + n).order(ByteOrder.LITTLE_ENDIAN);
                chunk.putInt((int) at).putShort((short) n).putInt(bytes.length).put(nameField).put(bytes, (int) at, n);
                byte[] frame = OpusWavUtil.buildPacket(0x17, chunk.array());
                if (keep(sent, n) < n) {
                    out.write(frame, 0, frame.length / 2);
                    c.close();
                    return;
                }
                out.write(frame);
                sent += n;
            }
            out.flush();
        }
    }
}
