/*
 * Holds the UDP state for a Wi-Fi transfer: a handshake sender, a write queue, byte counters and a
 * receive-buffer growth check. Producers call enqueue, which copies data into writeQueue while
 * running is true and updates totalBytes, pendingBytes and lastWriteMillis. updateBufferSize
 * measures the socket's receive queue through reflected Os.ioctlInt(FIONREAD), or falls back to
 * pendingBytes and bufferLimit, and posts a growth request to the main-thread handler. stop clears
 * running, closes the socket, joins readThread, then queues an empty-array sentinel for
 * writeThread and joins it, each with a timeout.
 */
package wifi.transfer;

import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.FileDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import app.ble.DispatchTask;
import tasks.ActionCodes;

public final class UdpTransport {

    private static final String TAG = "ACME_UDP";
    /**
     * Each offer blocks at most this long, so enqueue and injectPoison recheck their loop
     * condition about five times a second.
     */
    private static final long QUEUE_OFFER_TIMEOUT_MS = 200L;
    private static final long STOP_JOIN_READ_TIMEOUT_MS = 5000L;
    /**
     * The writer budget bounds both injectPoison's retry loop and the later join, so stop can
     * block roughly 10 + 10 s on the writer plus 5 s on the reader.
     */
    private static final long STOP_JOIN_WRITE_TIMEOUT_MS = 10000L;

    /**
     * Bound to the main looper, so growth requests and handshake-failure reports run on the main
     * thread, not the caller's.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final AtomicInteger counter = new AtomicInteger(0);

    // ── 配置 ──
    public final Network network;
    /**
     * host and port must be set before sendHandshake; address caches the resolved host and is
     * resolved again only while it is null.
     */
    public String host;
    public int port;

    // ── 回调 ──
    public TransferErrorDispatcher session;

    // ── 运行时状态 ──
    public volatile boolean running = false;
    public volatile boolean closing = false;
    public volatile int handshakeFailures = 0;  // 握手失败次数
    public volatile int handshakeSuccesses = 0;  // 握手成功次数
    public volatile boolean handshakeConfirmed = false;
    public DatagramSocket socket;
    public InetAddress address;
    /** 供 Os.ioctlInt(FIONREAD) 求本地 UDP 接收队列（字节） */
    public FileDescriptor fileDescriptor;
    public Thread readThread;
    public Thread writeThread;
    public LinkedBlockingQueue<byte[]> writeQueue;
    public int packetCount = 0;

    // ── 字节计数 ──
    // 累计入队字节数
    public final AtomicLong totalBytes = new AtomicLong(0);
    // 队列堆积字节数（扩容判断用）
    public final AtomicLong pendingBytes = new AtomicLong(0);
    // 最近一次入队的时间戳（ms）
    public volatile long lastWriteMillis = 0;

    // 接收缓冲扩容状态
    public volatile int bufferLimit = 0;      // FIONREAD 不可用时的接收队列估值
    public boolean growing = false;           // 已向 handler 提交扩容请求？避免重复提交
    public long lastGrowMillis = 0;           // 上次扩容请求时刻

    // ── 静态常量 ──
    public static final byte[] handshakeBytes = {(byte) 0x55, (byte) 0xAA, (byte) 0x99, (byte) 0x66};
    public static final byte[] magicBytes = {0x11, 0x22, (byte) 0xAA, (byte) 0xBB};
    /** writeThread 的停止哨兵（空数组）。 */
    public static final byte[] poisonBytes = new byte[0];

    // 反射缓存
    public static Method getFileDescriptorMethod;
    public static Constructor<?> int32RefConstructor;
    public static Field int32ValueField;
    public static Method ioctlIntMethod;

    static {
        // 1. 初始化 Socket FileDescriptor 访问路径
        try {
            // Any lookup failure leaves the field null instead of failing class initialisation.
            getFileDescriptorMethod = DatagramSocket.class.getDeclaredMethod("getFileDescriptor$");
            getFileDescriptorMethod.setAccessible(true);
        } catch (Exception e) {
            getFileDescriptorMethod = null;
        }

        // 2. 初始化查询 FIONREAD（接收队列字节数）所需的反射对象
        try {
            // Int32Ref and ioctlInt are loaded by name so the class still loads where they are
            // absent; all three handles are nulled together on failure, and updateBufferSize
            // checks each before using FIONREAD.
            Class<?> int32RefClass = Class.forName("android.system.Int32Ref");
            int32RefConstructor = int32RefClass.getConstructor(int.class);
            int32ValueField = int32RefClass.getField("value");
            ioctlIntMethod = Os.class.getMethod("ioctlInt", FileDescriptor.class, int.class, int32RefClass);
        } catch (Exception e) {
            int32RefConstructor = null;
            int32ValueField = null;
            ioctlIntMethod = null;
        }
    }

    /**
     * network may be null; sendHandshake then resolves host only through InetAddress.
     */
    public UdpTransport(Network network) {
        this.network = network;
    }

    /**
     * Logs only when a session is attached; the byte count comes from the parameter, not from the
     * transport.
     */
    public static void logStopped(UdpTransport transport, long bytes) {
        if (transport.session != null) {
            Log.d("ACME_WIFI_MGR", "UDP stopped, bytes=" + bytes);
        }
    }

    /** 复制数据并投递到 writeQueue；运行期间一直重试直到入队成功。 */
    public final void enqueue(byte[] data, int length) throws InterruptedException {
        // Copies the first length bytes so the caller may reuse its buffer; a length above
        // data.length pads with zeros, a negative one throws.
        byte[] copy = Arrays.copyOf(data, length);
        // If running is false on entry, or turns false while the queue stays full, the data is
        // dropped uncounted and no exception is thrown.
        while (running) {
            if (!writeQueue.offer(copy, QUEUE_OFFER_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                continue;
            }
            pendingBytes.addAndGet(length);
            totalBytes.addAndGet(length);
            lastWriteMillis = System.currentTimeMillis();
            break;
        }
    }

    /** 根据接收队列与堆积字节数判断是否需要在 handler 上扩容接收缓冲。 */
    public final void updateBufferSize() {
        // -1 means no kernel reading; a successful ioctl clamps a negative answer to 0, so any
        // value of 0 or more means FIONREAD worked.
        int queued = -1;
        if (fileDescriptor != null && ioctlIntMethod != null && int32RefConstructor != null && int32ValueField != null) {
            try {
                Object ref = int32RefConstructor.newInstance(0);
                ioctlIntMethod.invoke(null, fileDescriptor, OsConstants.FIONREAD, ref);
                queued = Math.max(0, int32ValueField.getInt(ref));
            } catch (Exception ignore) {}
        }
        if (queued < 0) {
            // 取不到 FIONREAD 时用堆积字节数或估值代替
            long pending = pendingBytes.get();
            // 4194304 is 4 MiB: at or above it pendingBytes stands in for the queue size, capped
            // at Integer.MAX_VALUE; below it the bufferLimit estimate is used.
            if (pending >= 4194304L) {
                queued = (int) Math.min(2147483647L, pending);
            } else {
                queued = bufferLimit;
            }
        }
        long pending = pendingBytes.get();
        // Takes the larger of the queue figure and pendingBytes, so a backlog in writeQueue alone
        // can trigger growth.
        if (pending > queued) {
            queued = (int) Math.min(2147483647L, pending);
        }
        long now = System.currentTimeMillis();
        // Growth is requested once queued reaches 8 MiB or pending reaches 4 MiB, but growing
        // clears only when both drop to 2 MiB and 512 KiB; e.g. queued 3 MiB with pending 1 MiB
        // keeps the flag set.
        if (queued < 8388608 && pending < 4194304L) {
            if (growing && queued <= 2097152 && pending <= 524288L) {
                growing = false;
                lastGrowMillis = now;
            }
        } else if (!growing || now - lastGrowMillis >= 500L) {
            growing = true;
            lastGrowMillis = now;
            handler.post(new ActionCodes(queued, 2, this));
        }
    }

    public final void closeSocket() {
        var s = socket;
        if (s != null) {
            // Close errors are swallowed; socket and fileDescriptor are nulled either way, so
            // later sendHandshake and updateBufferSize calls skip the dead socket.
            try { s.close(); } catch (Exception ignore) {}
            socket = null;
        }
        fileDescriptor = null;  // Socket 已关，fd 也失效
    }

    public final long getTotalBytes() {
        return totalBytes.get();
    }

    /** 向 writeThread 投递哨兵；最多等待 10 秒，不丢弃队列中的数据。 */
    public final void injectPoison() {
        var q = writeQueue;
        if (q == null) {
            return;
        }
        // elapsedRealtime is monotonic, so a wall-clock change cannot stretch or cut the 10 s
        // budget.
        long deadline = SystemClock.elapsedRealtime() + STOP_JOIN_WRITE_TIMEOUT_MS;
        try {
            while (SystemClock.elapsedRealtime() < deadline) {
                // The sentinel goes behind any queued data, so the writer reaches it only after
                // everything enqueued earlier.
                if (q.offer(poisonBytes, QUEUE_OFFER_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    return;
                }
            }
            Log.e(TAG, "injectPoison: timed out waiting for queue space (no drop)");
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller, such as stop, still sees it.
            Thread.currentThread().interrupt();
            Log.w(TAG, "injectPoison interrupted");
        }
    }

    /**
     * 发一个 4 字节握手包到 host:port。
     */
    public final void sendHandshake() {
        try {
            // An absent or closed socket returns without counting a failure.
            var s = socket;
            if (s == null || s.isClosed()) {
                return;
            }
            var addr = address;
            if (addr == null) {
                // 绑了 Network 时走 network.getByName（使用绑定网络的 DNS），失败时回退 InetAddress。
                var host = this.host;
                var network = this.network;
                if (network != null) {
                    try {
                        addr = network.getByName(host);
                    } catch (Exception e) {
                        Log.w(TAG, "network.getByName failed, fallback InetAddress", e);
                    }
                }
                if (addr == null) {
                    // DNS failures here fall into the catch and count as handshake failures.
                    addr = InetAddress.getByName(host);
                }
                // Cached only after successful resolution, so later handshakes skip the lookup.
                address = addr;
            }
            // An out-of-range port makes the DatagramPacket constructor throw
            // IllegalArgumentException, which the catch counts as a failure.
            var packet = new DatagramPacket(handshakeBytes, 4, addr, port);
            s.send(packet);
            // Counts sends that did not throw, not replies from the peer.
            handshakeSuccesses += 1;
            Log.d(TAG, "handshake sent → " + addr + ":" + port + " (ok#" + handshakeSuccesses + ")");
        } catch (Exception e) {
            handshakeFailures += 1;
            var reason = e.getClass().getSimpleName() + ": " + e.getMessage();
            var errMsg = reason + " (fail#" + handshakeFailures + ")";
            Log.w(TAG, "sendHandshake failed " + errMsg, e);
            // The failure text with its running count is posted to the main thread as DispatchTask
            // code 19.
            handler.post(new DispatchTask(19, this, errMsg));
        }
    }

    // ── 生命周期 ──

    public final void stop() {
        // Clearing running first makes enqueue stop retrying, so producers are not left blocked on
        // a full queue.
        running = false;
        closing = false;
        // 关闭 socket 后等待读线程退出（最多 5 秒）
        closeSocket();
        // readThread gets at most 5 s; stop moves on to the writer whether or not it has exited.
        var t = readThread;
        if (t != null) {
            try {
                t.join(STOP_JOIN_READ_TIMEOUT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // 投递哨兵后等待 writeThread 退出（最多 10 秒）
        var wt = writeThread;
        // The sentinel is sent only to a live writer; stop leaves readThread, writeThread and
        // writeQueue assigned.
        if (wt != null && wt.isAlive()) {
            injectPoison();
            try {
                wt.join(STOP_JOIN_WRITE_TIMEOUT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (wt.isAlive()) {
                Log.e(TAG, "stop: writeThread join timed out; disk may be incomplete");
            }
        }
    }
}
