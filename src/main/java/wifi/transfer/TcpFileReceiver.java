/*
 * Writes incoming file chunks to local output streams, strictly in offset order, and reports
 * progress. onPacket parses the little-endian header of each 0x17 chunk and drops chunks that
 * belong to other files. It then finds an output stream by the chunk's name, or by currentName as
 * a fallback. Data is appended only when the chunk's offset equals the bytes already written for
 * that stream. streamsByName must already hold a stream for the file, or the chunk is dropped and
 * only noted in statusMessage. Progress and errors are posted to the main looper.
 */
package wifi.transfer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.lorralia.blesdk.LORRALIABleFile;

import app.ble.DispatchTask;
import app.opus.OpusWavUtil;

import android.os.Message;

import model.FileChunk;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 接收文件块并按偏移顺序写入本地文件。
 */
public final class TcpFileReceiver {
    private static final String TAG = "LORRALIA_NET_TCP";
    /**
     * 4-byte offset + 2-byte length + 4-byte total size + 32-byte name = 42 bytes before the data.
     */
    private static final int FILE_CHUNK_HEADER_LENGTH = 42;
    private static final int FILE_NAME_BYTES = 32;

    public final SocketHolder connection;
    public final File directory;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 后台工作线程。 */
    public final HandlerThread workerThread;
    public final Handler workerHandler;

    public volatile boolean running = false;
    public volatile boolean cancelled = false;
    /**
     * Maps a file name to its open FileOutputStream; closeAllStreams closes and clears it.
     */
    public final HashMap streamsByName = new HashMap();
    /**
     * Maps a file name to a Long count of bytes already written, which is the only offset accepted
     * next.
     */
    public final HashMap offsetsByName = new HashMap();
    /**
     * When this is 0, progress stays 0.0 and complete is never set.
     */
    public long totalBytes = 0L;
    public long writtenBytes = 0L;
    public volatile boolean receiving = false;
    public volatile boolean complete = false;
    /**
     * Holds the last problem seen; each later problem overwrites it, and nothing here clears it.
     */
    public String statusMessage = null;
    public String currentName = null;
    /**
     * Counts chunks rejected as belonging to another file; used only to throttle the warning log.
     */
    public int droppedBlocks = 0;

    public TcpFileReceiver(SocketHolder connection, File directory) {
        this.connection = connection;
        this.directory = directory;
        workerThread = new HandlerThread("lorralia-net-tcp");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    /**
     * 处理 0x17 文件块和 0x20 FilesResponse 通知,文件块直接在调用线程写盘。
     */
    public void onPacket(Message message, LORRALIABleFile file, TransferErrorDispatcher progressCallback) {
        int what = message.what;
        if (what == 32) {
            // 0x20 FilesResponse 通知 - 文件创建请求回应
            byte[] responseData = (byte[]) message.obj;
            if (responseData != null && responseData.length >= 2) {
                // Byte 1 is the status; 0 leaves statusMessage untouched, and a response shorter
                // than 2 bytes is ignored.
                int status = responseData[1] & 0xFF;
                if (status != 0) {
                    statusMessage = "FilesResponse status=" + status;
                }
            }
            return;
        }
        if (what != 23) {
            return;
        }
        // 0x17 文件块:偏移、长度、文件总大小、32 字节文件名,之后为数据
        byte[] payload = (byte[]) message.obj;
        FileChunk chunk = null;
        if (payload != null && payload.length >= FILE_CHUNK_HEADER_LENGTH) {
            ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
            int offset = buffer.getInt();
            // The length is read as unsigned 16-bit, so a chunk carries up to 65535 data bytes.
            int length = buffer.getShort() & 0xFFFF;
            buffer.getInt(); // 文件总大小,此处不用
            byte[] nameBuf = new byte[FILE_NAME_BYTES];
            buffer.get(nameBuf);
            int nameEnd = 0;
            while (nameEnd < nameBuf.length && nameBuf[nameEnd] != 0) nameEnd++;
            String fileName = new String(nameBuf, 0, nameEnd, StandardCharsets.UTF_8);
            // A payload shorter than the header plus the declared length is discarded; for
            // example, length 100 needs at least 142 bytes.
            if (payload.length >= FILE_CHUNK_HEADER_LENGTH + length) {
                byte[] data = new byte[length];
                System.arraycopy(payload, FILE_CHUNK_HEADER_LENGTH, data, 0, length);
                chunk = new FileChunk(offset, fileName, data);
            }
        }
        if (chunk == null) {
            return;
        }
        final FileChunk finalChunk = chunk;
        // 丢弃不属于当前目标文件的块
        if (currentName != null && !currentName.equals(finalChunk.name)
                && !OpusWavUtil.isSameIdentifier(finalChunk.name, file.getFileName())) {
            droppedBlocks++;
            // Logs drops 1 to 3, then only every 200th drop (200, 400, ...).
            if (droppedBlocks <= 3 || droppedBlocks % 200 == 0) {
                Log.w(TAG, "丢弃非目标块: " + finalChunk.name + " (累计 " + droppedBlocks + ")");
            }
            return;
        }
        receiving = true;
        try {
            String key;
            // A chunk whose exact name has a stream is written there; otherwise it goes under
            // currentName, so an identifier-matched name reuses the current stream.
            if (streamsByName.containsKey(finalChunk.name)) {
                key = finalChunk.name;
            } else {
                key = currentName;
            }
            FileOutputStream stream = null;
            if (key != null) {
                stream = (FileOutputStream) streamsByName.get(key);
            }
            if (stream == null) {
                statusMessage = "无写盘句柄 for " + finalChunk.name;
                return;
            }
            long received;
            if (offsetsByName.containsKey(key)) {
                received = (Long) offsetsByName.get(key);
            } else {
                received = 0L;
            }
            long chunkOffset = finalChunk.offset;
            // An offset below the bytes already written is a duplicate and is ignored silently.
            if (chunkOffset < received) {
                return;
            }
            // A gap is not buffered, so every later chunk past it is also dropped until the
            // missing offset arrives.
            if (chunkOffset > received) {
                statusMessage = "块空洞 offset=" + finalChunk.offset + " received=" + received;
                return;
            }
            stream.write(finalChunk.data);
            byte[] data = finalChunk.data;
            writtenBytes = writtenBytes + data.length;
            offsetsByName.put(key, received + data.length);
            // Progress is capped at 1.0; for example, 1500 of 3000 bytes gives 0.5.
            double progress = totalBytes > 0L ? Math.min(1.0, (double) writtenBytes / totalBytes) : 0.0;
            long written = writtenBytes;
            if (progressCallback != null) {
                mainHandler.post(new DeliveryTask(progressCallback, progress, written, 1));
            }
            // writtenBytes sums writes across all streams, so completion compares that grand total
            // with totalBytes.
            if (totalBytes > 0L && writtenBytes >= totalBytes) {
                complete = true;
            }
        } catch (Exception e) {
            // A failed write does not advance the stored offset, so the same chunk can still be
            // accepted later.
            statusMessage = "写块失败：" + e.getMessage();
        }
    }

    public void closeAllStreams() {
        HashMap all = streamsByName;
        Iterator it = all.values().iterator();
        while (it.hasNext()) {
            try {
                ((FileOutputStream) it.next()).close();
            } catch (Exception e) {}
        }
        // Close failures are ignored, and the map is emptied so later chunks find no stream.
        all.clear();
    }

    /**
     * 上报错误并标记 cancelled。
     *
     * <p>幂等 - 一旦 cancelled=true 再次调用直接返回。
     */
    public void reportError(TransferErrorDispatcher progressCallback, String message) {
        if (cancelled) return;
        cancelled = true;
        if (progressCallback != null) {
            // Posted as a DispatchTask with code 21, so the callback runs on the main looper.
            mainHandler.post(new DispatchTask(21, progressCallback, message));
        }
    }
}
