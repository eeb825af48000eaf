/*
 * Receives one audio file over a TCP socket and writes it to disk, recovering from stalls by
 * reconnecting and asking the device to send again. runTransfer runs a polling loop that pulls
 * bytes from the shared SocketHolder buffer and strips a leading header on fresh starts. It hands
 * control to resumeTransfer when a drain is requested, when the stream goes idle, or when a chunk
 * repeats the file's header. resumeTransfer picks an offset resume or a clean restart, reconnects
 * through reconnectAudio and re-issues the sync request. writtenBytes is both the write position
 * and the progress value. After the loop the file is stripped of surplus header bytes and resumed
 * again if it is still under the completeness threshold.
 */
package wifi.transfer;

import android.net.Network;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.lorralia.blesdk.LORRALIABleFile;
import com.lorralia.blesdk.LORRALIABleManager;
import com.lorralia.blesdk.wifi.LORRALIAWifiTransferConstants;

import app.ble.CompleteNotifier;
import app.ble.DispatchTask;
import app.ble.Task;
import app.chip.ChipUtils;
import app.header.HeaderState;
import app.log.LogFormat;
import app.opus.OpusWavUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * 旧固件标准协议 TCP 收音频：
 * - 停滞时重连并 resume（按偏移续传或清空后从头）
 * - 45s 无进展 → 超时失败
 * - 接收结束后剥离多余头部，未达门槛则继续 resume
 */
public final class StdTcpReceiver {

    private static final String LOG_TAG = "LORRALIA_STD_TCP";
    /**
     * Upper bound for each pull from the socket buffer in the main read step.
     */
    private static final int RECEIVE_BUFFER_BYTES = 64 * 1024;
    /**
     * Slept only before the very first fresh start, meaning offset 0 with no resumes yet.
     */
    private static final long HEADER_SETTLE_DELAY_MS = 1500;
    /// 连续无前进的 resume 超过此次数即按部分完成收尾。
    private static final int MAX_NO_PROGRESS_RESUMES = 8;
    /// 45s 停滞检查时，仍有进展可延长等待的最多次数
    private static final int STALL_JAM_THRESHOLD = 2;
    /// 进度停滞多久（ms）判为 stall（旧协议）
    private static final long STALL_MS = 45_000;
    /// resume 前等待（ms）
    private static final long RESUME_DELAY_MS = 1500;

    public final Handler workerHandler;
    /**
     * Progress, completion and failure callbacks are posted here, so the emitter runs on the main
     * looper and not on the receiving thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * reconnectAudio replaces this holder's socket, streams and reader thread in place, so the
     * loop keeps reading the same object across reconnects.
     */
    public final SocketHolder socketClient;
    public final File saveDir;
    public final String host;
    public final int port;
    /**
     * Consulted only when a resume finds zero bytes on disk after three or more resumes without
     * progress; a successful fallback ends this receiver.
     */
    public final WifiSession resumeGate;
    /** 所有下载 I/O 跑在独立线程，不阻塞主线程。 */
    public final HandlerThread worker;

    /**
     * The volatile flags are read on each loop pass, so setting userCancelled or drainNeeded from
     * another thread takes effect within one poll.
     */
    public volatile boolean userCancelled = false;
    public volatile boolean finished = false;
    public volatile boolean partiallyDone = false;
    public volatile long expectedBytes = 0;
    public volatile long writtenBytes = 0;
    /**
     * Counts resumes that got past the give-up check; any nonzero value skips the initial settle
     * delay.
     */
    public int resumeTotal = 0;
    /** 同一偏移连续无进展次数，用于 offset resume 升级为 clean resume。 */
    public int offsetAttempts = 0;
    /** 连续无前进的 resume 次数，超过上限即按部分完成收尾。 */
    public int noProgressCount = 0;

    /** 上一次 resume 前记录的偏移；若下次 writtenBytes 前进，则重置递进 offset retry 计数。 */
    public long lastResumeOffset = -1;
    /// 置位后清空接收缓冲并发起 resume。
    public volatile boolean drainNeeded = false;
    /// resume 进行中，防并发 resume。
    public volatile boolean resuming = false;
    /// 从指定偏移续传时，文件头已含在现有 bytes 中，不应再剥 header。
    public volatile boolean resumedFromOffset = false;
    /// resumeTransfer 已为其偏移发出同步请求与开始信号，紧接的 runTransfer 不再重发。
    public volatile boolean syncSent = false;
    /// 续传后检测到重复文件头，下次 resume 强制从头开始。
    public volatile boolean headerWiped = false;
    /// 是否处于提速模式（更短的轮询与 stall 判定间隔）；有数据后关闭。
    public volatile boolean boosted = false;
    /// boost 结束时刻（elapsedRealtime）。
    public long boostUntil = 0;
    /**
     * Limits idle-triggered resumes to at most one per 8000 ms.
     */
    public long lastProbeTime = 0;
    /**
     * writtenBytes recorded at a 45 s stall check, or -1 when no stall is pending; any successful
     * write resets it.
     */
    public long stallOffset = -1;
    /**
     * Number of times a stall window was extended; once it reaches STALL_JAM_THRESHOLD, a further
     * stall fails unless the data is complete.
     */
    public int stallRetries = 0;
    /**
     * Reset for fresh starts and marked done for offset resumes, so only data at the start of the
     * file passes through its filter.
     */
    public final HeaderState headerState = new HeaderState();

    public StdTcpReceiver(SocketHolder socketClient, File saveDir, WifiSession resumeGate) {
        this.socketClient = socketClient;
        this.saveDir = saveDir;
        this.host = LORRALIAWifiTransferConstants.SOCKET_HOST;
        this.port = LORRALIAWifiTransferConstants.AUDIO_PORT;
        this.resumeGate = resumeGate;
        // Started at construction; quitWorker ends it on completion, cancellation or failure.
        this.worker = new HandlerThread("lorralia-std-tcp");
        this.worker.start();
        this.workerHandler = new Handler(worker.getLooper());
    }

    /**
     * Runs the whole receive synchronously on the calling thread, blocking with sleeps.
     * startOffset <= 0 truncates the file and expects a header; a positive value writes from that
     * byte. It can nest, through resumeTransfer for a clean restart and through itself for a
     * post-strip resume, and each level closes its own file in finally.
     */
    public void runTransfer(final LORRALIABleFile file,
                             final TransferErrorDispatcher emitter,
                             final long startOffset) {
        Log.d(LOG_TAG, "start " + file.getFileName() + " offset=" + startOffset + " expected=" + expectedBytes);
        if (!saveDir.exists() && !saveDir.mkdirs()) {
            fail(emitter, "无法创建保存目录");
            return;
        }
        final File target = new File(saveDir, file.getFileName());
        // Rejects names that resolve outside saveDir after canonicalisation, such as one starting
        // with "../".
        if (!isInsideDir(saveDir, target)) {
            fail(emitter, "文件名无效");
            return;
        }
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(target, "rw");
            if (startOffset <= 0) {
                raf.setLength(0);
                writtenBytes = 0;
                headerState.position = 0;
                headerState.headerDone = false;
                resumedFromOffset = false;
            } else {
                // resume at exact byte offset：已含 header（如有），不剥
                raf.seek(startOffset);
                // Progress is taken from the offset, not from the file length, so any bytes beyond
                // the offset are overwritten.
                writtenBytes = startOffset;
                headerState.headerDone = true;
                headerState.position = 0;
                resumedFromOffset = true;
            }
            if (startOffset == 0 && resumeTotal == 0) {
                try {
                    Thread.sleep(HEADER_SETTLE_DELAY_MS);
                } catch (InterruptedException ignored) {
                }
            }
            // Order matters: request the sync with the offset, wait 400 ms, then send the start
            // signal on the socket, and only if it is connected. Neither is sent again when
            // resumeTransfer has just sent both.
            if (!syncSent) LORRALIABleManager.getInstance().startWifiSyncFile(file.getFileName(), startOffset);
            try {
                Thread.sleep(400);
            } catch (InterruptedException ignored) {
            }
            if (!syncSent && socketClient != null && socketClient.connected) {
                socketClient.send(LORRALIAWifiTransferConstants.TRANS_START_SIGNAL);
            }
            // Cleared after use so that a later fresh call sends both signals again.
            syncSent = false;
            // Two clocks: the wall-clock lastWriteMs drives the idle probe, and the monotonic
            // lastRxMs drives the 45 s stall check.
            long lastWriteMs = System.currentTimeMillis();
            long lastRxMs = SystemClock.elapsedRealtime();
            while (!userCancelled && !finished && !partiallyDone) {
                if (drainNeeded) {
                    drainNeeded = false;
                    if (socketClient != null) {
                        // Discards at most eight batches of buffered bytes, stopping at the first
                        // empty take.
                        for (int d = 0; d < 8; d++) {
                            byte[] dr = socketClient.takeBytes(Integer.MAX_VALUE);
                            if (dr.length == 0) break;
                        }
                    }
                    try { raf.getFD().sync(); } catch (IOException ignored) {}
                    // A false result means cancellation, fallback, or a nested clean transfer that
                    // already ran, so this level returns without post-processing.
                    if (!resumeTransfer(file, emitter, target, false)) return;
                    try { raf.close(); } catch (IOException ignored) {}
                    // Reopened because resumeTransfer may have truncated the file through its own
                    // handle and reset writtenBytes to 0.
                    raf = new RandomAccessFile(target, "rw");
                    raf.seek(writtenBytes);
                    lastWriteMs = System.currentTimeMillis();
                    lastRxMs = SystemClock.elapsedRealtime();
                    enableBoost();
                    continue;
                }
                // A receive failure is only logged; the stall and idle checks decide what happens
                // next.
                if (socketClient.receiveFailed) {
                    Log.w(LOG_TAG, "audio receive failed: " + (socketClient.lastError != null ? socketClient.lastError : "接收失败"));
                }
                long nowMs = SystemClock.elapsedRealtime();
                if (boosted && nowMs >= boostUntil) {
                    boosted = false;
                }
                if (nowMs - lastRxMs >= STALL_MS) {
                    if (stallOffset < 0) stallOffset = writtenBytes;
                    // 1 means the data is complete and the loop exits; 2 restarts the 45 s window;
                    // 3 fails. For example, writtenBytes 1009 against a stallOffset of 1000 with
                    // stallRetries 0 picks 2, while writtenBytes 1008 picks 3.
                    int act = OpusWavUtil.isComplete(writtenBytes, expectedBytes) ? 1
                            : (stallOffset >= 0 && writtenBytes > stallOffset + 8 && stallRetries < STALL_JAM_THRESHOLD ? 2 : 3);
                    Log.d(LOG_TAG, "45s disk act=" + LogFormat.stallActionName(act) + " disk=" + writtenBytes);
                    if (act != 1) {
                        if (act == 2) {
                            stallRetries++;
                            stallOffset = writtenBytes;
                            lastRxMs = nowMs;
                        } else {
                            fail(emitter, "TCP 超时未完整（" + writtenBytes + "/" + expectedBytes + "）");
                            return;
                        }
                    } else break;
                }
                if (OpusWavUtil.isComplete(writtenBytes, expectedBytes)) break;
                byte[] data = socketClient.takeBytes(RECEIVE_BUFFER_BYTES);
                if (data.length > 0) {
                    // resume 重连后首段可能重复一份文件头。
                    if (resumedFromOffset && writtenBytes > 0) {
                        // Compares the chunk's first bytes, at most 32, with the start of the file
                        // already on disk.
                        if (matchesHeader(target, data)) {
                            Log.w(LOG_TAG, "duplicate file header after resume → wipe");
                            resumedFromOffset = false;
                            headerWiped = true;  // 标记：下次 resume 从头开始
                            try { raf.getFD().sync(); } catch (IOException ignored) {}
                            // wipeOnly forces resumeTransfer into a clean restart from byte 0.
                            if (!resumeTransfer(file, emitter, target, true)) return;
                            try { raf.close(); } catch (IOException ignored) {}
                            raf = new RandomAccessFile(target, "rw");
                            raf.seek(writtenBytes);
                            lastWriteMs = System.currentTimeMillis();
                            lastRxMs = SystemClock.elapsedRealtime();
                            enableBoost();
                            continue;
                        }
                        resumedFromOffset = false;
                    }
                    // 从头接收时剥离首段头部。
                    if ((startOffset == 0 || writtenBytes == startOffset)
                            && (writtenBytes == 0 || (startOffset == 0 && !headerState.headerDone))) {
                        data = headerState.filter(data);
                    }
                    // The filter may consume the whole chunk, leaving nothing to write.
                    if (data.length > 0) {
                        raf.write(data);
                        writtenBytes += data.length;
                        lastWriteMs = System.currentTimeMillis();
                        lastRxMs = SystemClock.elapsedRealtime();
                        // 进度推进即解除 stall 状态。
                        stallOffset = -1;
                        stallRetries = 0;
                        boosted = false;
                        // Clamped to 1.0, so 1500 of an expected 1000 reports 1.0; it stays 0
                        // while expectedBytes is unknown.
                        double pp = expectedBytes > 0 ? Math.min(1.0, (double) writtenBytes / expectedBytes) : 0;
                        // Captured now because the volatile field may change before the posted
                        // task runs.
                        long wb = writtenBytes;
                        if (emitter != null) mainHandler.post(new DeliveryTask(emitter, pp, wb, 0));
                    }
                } else if (System.currentTimeMillis() - lastWriteMs >= (boosted ? 1500 : 3000)
                        && !resuming && SystemClock.elapsedRealtime() - lastProbeTime >= 8000) {
                    // Reached when no bytes have arrived for 3000 ms (1500 ms while boosted), no
                    // resume is running, and at least 8000 ms have passed since the last probe.
                    lastProbeTime = SystemClock.elapsedRealtime();
                    // 1 accepts what is on disk and ends the loop; 2 triggers a resume.
                    int gear = (OpusWavUtil.isComplete(writtenBytes, expectedBytes) || OpusWavUtil.isNearlyComplete(writtenBytes, expectedBytes)
                            || noProgressCount > MAX_NO_PROGRESS_RESUMES) ? 1 : 2;
                    if (gear == 1) break;
                    try { raf.getFD().sync(); } catch (IOException ignored) {}
                    if (!resumeTransfer(file, emitter, target, false)) return;
                    try { raf.close(); } catch (IOException ignored) {}
                    raf = new RandomAccessFile(target, "rw");
                    raf.seek(writtenBytes);
                    lastWriteMs = System.currentTimeMillis();
                    lastRxMs = SystemClock.elapsedRealtime();
                    enableBoost();
                    continue;
                } else {
                    try {
                        // Short poll interval while boosted and a longer one otherwise.
                        Thread.sleep(boosted ? 10 : 40);
                    }
                    catch (InterruptedException ignored) {
                    }
                }
            }

            if (userCancelled) {
                fail(emitter, "用户取消");
                return;
            }
            // Flushed before the whole file is read back for stripping.
            try { raf.getFD().sync(); } catch (IOException ignored) {}
            raf.close();
            raf = null;
            // The whole file is passed to strip; if either flag is set, the payload replaces the
            // file and writtenBytes shrinks to its length.
            FlaggedValue stripped = ChipUtils.strip(readFile(target));
            if (stripped.flagFirst || stripped.flagSecond) {
                try (FileOutputStream out = new FileOutputStream(target, false)) { out.write((byte[]) stripped.payload); }
                writtenBytes = ((byte[]) stripped.payload).length;
            }
            // Finishes when resumes have stopped making progress, or when the data is complete or
            // nearly complete.
            boolean pastLimit = noProgressCount > MAX_NO_PROGRESS_RESUMES;
            boolean meetsThreshold = OpusWavUtil.isComplete(writtenBytes, expectedBytes);
            boolean largeEnough = OpusWavUtil.isNearlyComplete(writtenBytes, expectedBytes);
            if (!pastLimit && !meetsThreshold && !largeEnough) {
                Log.w(LOG_TAG, "post-strip under threshold → resume");
                // resumeTransfer may reset writtenBytes to 0, so the next call starts fresh; if it
                // already ran a nested transfer it returns false and this call stops.
                if (!resumeTransfer(file, emitter, target, false)) return;
                runTransfer(file, emitter, writtenBytes);
                return;
            }
            finished = true;
            resuming = false;
            final String savedPath = target.getAbsolutePath();
            // Completion is posted only after finished is set, so a later fail call does nothing.
            mainHandler.post(new CompleteNotifier(emitter, file, savedPath, 12));
        } catch (Exception e) {
            Log.w(LOG_TAG, "transfer error", e);
            fail(emitter, "写入失败：" + e.getMessage());
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException ignored) {
                }
            }
            /* 完成/取消才停 worker。 */
            if (finished || userCancelled) quitWorker();
        }
    }

    /**
     * Prepares the next attempt and reports whether the caller should keep looping. It returns
     * true when a resume is already running, when it gives up as partial, when reconnecting fails,
     * or after an offset resume. It returns false on cancellation, fallback, or after a clean
     * restart's nested transfer. wipeOnly forces a clean restart.
     */
    public boolean resumeTransfer(LORRALIABleFile file, TransferErrorDispatcher emitter, File target, boolean wipeOnly) throws IOException {
        // Guard against re-entry; the caller treats this as "keep looping".
        if (resuming) return true;
        resuming = true;
        syncSent = false;
        try {
        long disk = writtenBytes;
        // offsetAttempts counts consecutive resumes where the disk moved at most 8 bytes past the
        // previous resume offset: from 4096, a disk of 4100 increments it and 4200 resets it.
        if (lastResumeOffset >= 0) {
            if (disk > lastResumeOffset + 8) offsetAttempts = 0;
            else if (disk <= lastResumeOffset + 8) offsetAttempts++;
        }
        // On the first call lastResumeOffset is -1, so even a disk of 0 counts as progress and
        // noProgressCount becomes 1.
        boolean noPush = disk <= lastResumeOffset;
        if (noPush) {
            noProgressCount++;
        } else {
            noProgressCount = 1;
        }
        boolean fileWiped = wipeOnly || headerWiped;
        headerWiped = false;  // 一次性消费，下次 resume 重新判断
        // Meaning the ninth consecutive resume without progress.
        if (noProgressCount > MAX_NO_PROGRESS_RESUMES) {
            Log.d(LOG_TAG, "no-progress resume max → finish partial disk=" + writtenBytes + " noProgress=" + noProgressCount);
            partiallyDone = true;
            return true;
        }
        // Example: disk 0 with noProgressCount 3 gives 4; disk 2048, lastResumeOffset 2048 and
        // offsetAttempts 2 gives 3 (clean); disk 4200 after 2048 gives 2 (offset).
        int act = disk == 0 && noProgressCount >= 3 ? 4 : (fileWiped || disk <= 0 || (lastResumeOffset >= 0 && disk <= lastResumeOffset + 8 && offsetAttempts >= 2)) ? 3 : 2;
        Log.d(LOG_TAG, "resume kind=" + LogFormat.resumeKindName(act) + " disk=" + writtenBytes + " offsetAttempts=" + offsetAttempts + " noProgress=" + noProgressCount + " resumeTotal=" + resumeTotal);
        if (act == 4 && resumeGate != null && resumeGate.manager.tryFallback(writtenBytes)) {
            finished = true; quitWorker(); return false;
        }
        // Kind 4 without a successful fallback proceeds as a clean restart.
        int kind = act == 4 ? 3 : act;
        resumeTotal++;
        lastResumeOffset = writtenBytes;
        try {
            Thread.sleep(RESUME_DELAY_MS);
        } catch (InterruptedException ignored) {
        }
        // Checked again after the delay, since either flag may have changed meanwhile.
        if (userCancelled || finished) return false;
        // Drops bytes still buffered from the previous connection.
        socketClient.takeBytes(Integer.MAX_VALUE);
        if (!reconnectAudio()) {
            Log.w(LOG_TAG, "reconnectAudio failed → wait next stall");
            // lastResumeOffset and the counters are already updated, so the next stall or idle
            // probe escalates from here.
            return true;
        }
        long startOffset;
        // Clean restart: the file is truncated through a separate handle and header stripping
        // starts over.
        if (kind == 3) {
            offsetAttempts = 0;
            writtenBytes = 0;
            headerState.position = 0;
            headerState.headerDone = false;
            RandomAccessFile raf = new RandomAccessFile(target, "rw");
            raf.setLength(0);
            raf.close();
            resumedFromOffset = false;
            startOffset = 0;
        } else {
            startOffset = writtenBytes;
            // Nothing left to request, so the loop will exit and finish with what is on disk.
            if (OpusWavUtil.isComplete(startOffset, expectedBytes)) {
                partiallyDone = true;
                return true;
            }
            if (startOffset > 0) {
                resumedFromOffset = true;
                headerState.headerDone = true;
                headerState.position = 0;
            } else {
                writtenBytes = 0;
                RandomAccessFile raf = new RandomAccessFile(target, "rw");
                raf.setLength(0);
                raf.close();
                headerState.position = 0;
                headerState.headerDone = false;
                startOffset = 0;
            }
        }
        LORRALIABleManager.getInstance().startWifiSyncFile(file.getFileName(), startOffset);
        try {
            Thread.sleep(400);
        } catch (InterruptedException ignored) {
        }
        if (socketClient != null && socketClient.connected) {
            socketClient.send(LORRALIAWifiTransferConstants.TRANS_START_SIGNAL);
        }
        // Tells the next runTransfer not to resend; runTransfer clears it again.
        syncSent = true;
        enableBoost();
        // Only a clean restart from zero runs a nested transfer on this thread, with resuming
        // cleared so its own stalls can resume. It returns false afterwards so the outer loop exits.
        if (startOffset != 0 || kind != 3) return true;
        resuming = false;
        runTransfer(file, emitter, 0);
        } finally {
            // Clears the flag on every exit path, including early returns and exceptions.
            resuming = false;
        }
        return false;
    }

    /**
     * Only the first call reports; finished makes later calls no-ops.
     */
    public void fail(TransferErrorDispatcher emitter, String reason) {
        if (finished) return;
        finished = true;
        resuming = false;
        quitWorker();  // 失败也收 worker，否则空转
        if (emitter != null) {
            mainHandler.post(new DispatchTask(20, emitter, reason));
        }
    }

    /// 停止 worker 线程。
    public void quitWorker() {
        // quitSafely lets messages already due run before the looper stops.
        worker.quitSafely();
    }

    /** 从 WiFi Network 重新建 socket 连读音频端口——标准协议 resume 专用。 */
    public boolean reconnectAudio() {
        Log.d(LOG_TAG, "reconnectAudio " + host + ":" + port);
        // The holder is reset and its error flags are cleared before a new connection is tried.
        socketClient.reset();
        socketClient.receiveFailed = false;
        socketClient.failed = false;
        socketClient.lastError = null;
        try {
            final Network nw = socketClient.network;
            Socket newSocket;
            if (nw != null) {
                try {
                    // Creates the socket through the network's factory so traffic uses that
                    // network; on failure a plain socket is bound to it instead.
                    newSocket = nw.getSocketFactory().createSocket();
                } catch (Exception ex) {
                    Log.w("LORRALIA_SOCKET", "reconnect socketFactory failed, fallback bindSocket: " + ex.getMessage());
                    newSocket = new Socket();
                    socketClient.network.bindSocket(newSocket);
                }
            } else {
                newSocket = new Socket();
            }
            // Connection attempt times out after 5000 ms and falls into the catch below.
            newSocket.connect(new InetSocketAddress(host, port), 5000);
            newSocket.setTcpNoDelay(true);
            socketClient.socket = newSocket;
            socketClient.input = newSocket.getInputStream();
            socketClient.output = newSocket.getOutputStream();
            socketClient.connected = true;
            Log.d("LORRALIA_SOCKET", "reconnected " + host + ":" + port);
            // A new reader thread is started for the new streams; as a daemon it does not keep the
            // process alive.
            socketClient.readerThread = new Thread(new Task(11, socketClient), "lorralia-socket-recv");
            socketClient.readerThread.setDaemon(true);
            socketClient.readerThread.start();
            return true;
        } catch (Exception e) {
            Log.w("LORRALIA_SOCKET", "reconnect failed " + host + ":" + port + " - " + e.getMessage());
            socketClient.connected = false;
            socketClient.closeStreams();
            return false;
        }
    }

    /**
     * Compares the first min(data.length, 32) bytes of the file with data; a 10-byte chunk checks
     * 10 bytes. Returns false for empty data, a missing or shorter file, or any read error.
     */
    public static boolean matchesHeader(File file, byte[] data) {
        if (data.length == 0) return false;
        if (!file.isFile()) return false;
        int len = Math.min(data.length, 32);
        if (file.length() < len) return false;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] disk = new byte[len];
            raf.readFully(disk);
            return Arrays.equals(disk, Arrays.copyOf(data, len));
        } catch (IOException e) {
            return false;
        }
    }

    /// 短时提速：2.5s 内缩短轮询和 stall 判定间隔。
    public void enableBoost() {
        boosted = true;
        // Boost lasts 2500 ms; the loop clears it once that time passes or when a write succeeds.
        boostUntil = SystemClock.elapsedRealtime() + 2500;
    }

    public synchronized long getExpectedBytes() {
        return expectedBytes;
    }

    /**
     * The trailing separator stops a sibling directory from matching, for example "/a/bc/x"
     * against base "/a/b".
     */
    private static boolean isInsideDir(File dir, File f) {
        try {
            String base = dir.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return f.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads the whole file into memory; the length is cast to int.
     */
    public static byte[] readFile(File file) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] buf = new byte[(int) raf.length()];
            raf.readFully(buf);
            return buf;
        }
    }
}
