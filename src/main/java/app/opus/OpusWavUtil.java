/*
 * Turns device recordings of raw Opus frames into 16-bit mono WAV files. decodeOpusToWav tries an
 * ordered list of frame splitters chosen by device type, then a brute-force search over fixed
 * frame sizes, then a sample-rate guess with one retry. Every decoding path writes PCM behind a
 * placeholder header and keeps a small set of PCM chunks, and validateAndFinalizeWav then either
 * deletes the file or rewrites the header with the real data size. The rest of the class is
 * independent static helpers: overflow-checked arithmetic, null and argument checks that strip
 * their own stack frames, coroutine context and continuation helpers, container-metadata parsers,
 * and builders for little-endian device command packets. No mutable state is shared between these
 * paths; parseXmp reads the three attribute-name arrays.
 */
package app.opus;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import app.framing.FixedFrameFormat;
import app.framing.FrameFormat;
import app.framing.Ka80FrameFormat;
import app.framing.MarkerFrameFormat;
import app.framing.ValidationResult;

import com.lorralia.opusdecoder.OpusDecoder;
import com.recordingcard.recording_card.MainActivity;

import wifi.transfer.DiscoveryStep;

import coroutines.ContinuationInterceptor;
import coroutines.CoroutineId;
import coroutines.Dispatchers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.logging.Level;
import java.util.logging.Logger;

import extract.MotionPhotoDescription;

import kotlin.Pair;
import kotlin.UninitializedPropertyAccessException;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import checks.Require;

import collect.ImmutableList;

import extract.ParserException;
import extract.SeekTable;
import extract.TrackOutput;
import extract.VorbisCommentHeader;

import metadata.Metadata;

import util.ParsableBitArray;
import util.ParsableByteArray;
import util.Platform;
import util.StateCheckException;
import util.XmlPullParserUtil;

public abstract class OpusWavUtil {

    public static Boolean cachedFlag;
    public static coroutines.ModuleNameCache cache;
    public static final coroutines.SharedLock SHARED_INSTANCE = new coroutines.SharedLock();
    public static final coroutines.ModuleNameCache EMPTY_CACHE = new coroutines.ModuleNameCache(null, null, null);
    public static final int[] COUNT_TABLE = {1, 2, 2, 2, 2, 3, 3, 4, 4, 5, 6, 6, 6, 7, 8, 8};
    public static final int[] SAMPLE_RATE_TABLE = {-1, 8000, 16000, 32000, -1, -1, 11025, 22050, 44100, -1, -1, 12000,
            24000, 48000, -1, -1};
    public static final int[] SIZE_TABLE = {64, 112, 128, 192, 224, 256, 384, 448, 512, 640, 768, 896, 1024, 1152,
            1280, 1536, 1920, 2048, 2304, 2560, 2688, 2816, 2823, 2944, 3072, 3840, 4096, 6144, 7680};
    public static final int[] HIGH_SAMPLE_RATE_TABLE = {8000, 16000, 32000, 64000, 128000, 22050, 44100, 88200, 176400,
            352800, 12000, 24000, 48000, 96000, 192000, 384000};
    public static final int[] LENGTH_TABLE_5_8_10_12 = {5, 8, 10, 12};
    public static final int[] LENGTH_TABLE_6_9_12_15 = {6, 9, 12, 15};
    public static final int[] LENGTH_TABLE_2_4_6_8 = {2, 4, 6, 8};
    public static final int[] LENGTH_TABLE_9_11_13_16 = {9, 11, 13, 16};
    public static final int[] SECOND_LENGTH_TABLE_5_8_10_12 = {5, 8, 10, 12};
    /**
     * parseXmp checks these names in order and uses the first attribute present, so the order sets
     * which spelling wins when a description carries more than one.
     */
    public static final String[] MOTION_PHOTO_FLAG_NAMES = {"Camera:MotionPhoto", "GCamera:MotionPhoto",
            "Camera:MicroVideo", "GCamera:MicroVideo"};
    /**
     * Read the same way as the flag names: first attribute present wins, and a value of -1 is
     * stored as the unset-time sentinel.
     */
    public static final String[] PRESENTATION_TIMESTAMP_NAMES = {"Camera:MotionPhotoPresentationTimestampUs",
            "GCamera:MotionPhotoPresentationTimestampUs", "Camera:MicroVideoPresentationTimestampUs",
            "GCamera:MicroVideoPresentationTimestampUs"};
    /**
     * Only two offset spellings exist, which is why parseXmp stops its offset loop at index 2.
     */
    public static final String[] MICRO_VIDEO_OFFSET_NAMES = {"Camera:MicroVideoOffset", "GCamera:MicroVideoOffset"};

    /**
     * Bytes per 16-bit PCM sample. It decides when the 8 KB staging buffers must be flushed and
     * turns sample counts into WAV data byte counts.
     */
    private static final int SAMPLE_SIZE = 2;

    /**
     * Returns the WAV path on success or null. Each stage runs only if every earlier one failed:
     * splitters in device order, brute force streamed from the file, brute force over the loaded
     * bytes, then a rate guess. When the guess differs from 16000 the method calls itself with
     * that rate. The retried call does not run the guess block, so it recurses at most once.
     */
    public static String decodeOpusToWav(String opusFilePath, int deviceType, int sampleRate) {
        File opusFile = new File(opusFilePath);
        // A missing path or a directory gives length 0, so both are rejected by the same 100-byte
        // minimum as a tiny file.
        long fileLength = opusFile.isFile() ? opusFile.length() : 0L;
        if (fileLength < 100L) {
            Log.e("OpusDecodeService", "opus 文件不存在或过小: " + opusFilePath);
            return null;
        }
        Log.d("OpusDecodeService", "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        Log.d("OpusDecodeService", "开始解码: path=" + opusFilePath + " fileSize=" + fileLength + " chipType=" + deviceType + " sampleRate=" + sampleRate);

        // Every attempt writes to this same path, and each attempt deletes it first, so a failed
        // attempt never leaves output behind for the next one.
        String wavFilePath = opusFilePath + ".wav";

        java.util.List<FrameFormat> splittersToTry = new java.util.ArrayList<>();
        // The first splitter whose output passes validation wins, so order is priority. Types 6 to
        // 9 use the same order as type 0. Types 1 and 2 start with Ka80, and type 20 starts with
        // marker variant 2. Unknown types try all seven formats.
        switch (deviceType) {
            case 0:
                splittersToTry.add(new MarkerFrameFormat(1));
                splittersToTry.add(new MarkerFrameFormat(0));
                splittersToTry.add(new Ka80FrameFormat());
                splittersToTry.add(new FixedFrameFormat(80));
                break;
            case 1:
            case 2:
                splittersToTry.add(new Ka80FrameFormat());
                splittersToTry.add(new FixedFrameFormat(80));
                splittersToTry.add(new MarkerFrameFormat(0));
                break;
            case 20:
                splittersToTry.add(new MarkerFrameFormat(2));
                splittersToTry.add(new MarkerFrameFormat(0));
                splittersToTry.add(new FixedFrameFormat(80));
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                splittersToTry.add(new MarkerFrameFormat(1));
                splittersToTry.add(new MarkerFrameFormat(0));
                splittersToTry.add(new Ka80FrameFormat());
                splittersToTry.add(new FixedFrameFormat(80));
                break;
            default:
                splittersToTry.add(new MarkerFrameFormat(1));
                splittersToTry.add(new Ka80FrameFormat());
                splittersToTry.add(new MarkerFrameFormat(2));
                splittersToTry.add(new MarkerFrameFormat(0));
                splittersToTry.add(new FixedFrameFormat(80));
                splittersToTry.add(new FixedFrameFormat(40));
                splittersToTry.add(new FixedFrameFormat(60));
                break;
        }

        // The whole file is loaded lazily, at most once, when the first non-Fixed splitter is
        // reached. The later in-memory brute force and the rate probe reuse it.
        byte[] fileBytes = null;
        boolean fileLoadAttempted = false;
        for (FrameFormat splitter : splittersToTry) {
            double conf;
            // Fixed splitters never need the file in memory. They stream frames straight from
            // disk, which keeps them usable for files too large to load.
            if (splitter instanceof FixedFrameFormat) {
                int frameSize = ((FixedFrameFormat) splitter).frameSize;
                // Example: a 4000-byte file with frame size 80 divides evenly and gets 0.3, while
                // a 4010-byte file gets 0.1. Here the value only feeds the log line.
                conf = (fileLength % frameSize == 0) ? 0.3 : 0.1;
                if (conf < 0.1) continue;
                Log.d("OpusDecodeService", "  尝试 " + splitter.name() + ": 置信度=" + formatScore(conf) + " 文件流式 Fixed" + frameSize);
                if (decodeFixedFromFile(opusFilePath, fileLength, frameSize, sampleRate, wavFilePath)) {
                    Log.d("OpusDecodeService", "✓ 解码成功: splitter=" + splitter.name());
                    Log.d("OpusDecodeService", "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                    return wavFilePath;
                }
                continue;
            }
            // The flag ensures one load attempt even if it fails. Later splitters then see
            // fileBytes still null and skip, without re-reading the file.
            if (!fileLoadAttempted) {
                fileLoadAttempted = true;
                java.io.File file = new java.io.File(opusFilePath);
                if (file.exists()) {
                    long loadLength = file.length();
                    // Keeps the length inside a Java array size. Larger files are logged and fall
                    // back to Fixed streaming and the file-based brute force.
                    if (loadLength > 0x7FFFFFF7L) {
                        Log.e("OpusDecodeService", "文件过大无法整文件载入: " + loadLength);
                    } else {
                        try {
                            fileBytes = new byte[(int) loadLength];
                            try (java.io.FileInputStream fis = new java.io.FileInputStream(file)) {
                                int offset = 0;
                                int n;
                                // read may return fewer bytes than asked, so the loop keeps
                                // filling from the current offset until the array is full or read
                                // returns -1.
                                while (offset < fileBytes.length && (n = fis.read(fileBytes, offset, fileBytes.length - offset)) >= 0) {
                                    offset += n;
                                }
                            }
                        } catch (OutOfMemoryError e) {
                            fileBytes = null;
                            Log.e("OpusDecodeService", "整文件载入 OOM, size=" + loadLength + " — Fixed 流式仍可用");
                        } catch (java.io.IOException e) {
                            // 读取失败时不做整文件切帧
                            fileBytes = null;
                        }
                    }
                }
            }
            // Marker and Ka80 splitters need the whole file. When the load failed or gave under
            // 100 bytes, they are skipped instead of failing the call.
            if (fileBytes == null || fileBytes.length < 100) {
                Log.d("OpusDecodeService", "  跳过 " + splitter.name() + ": 无法整文件载入做分隔符切帧");
                continue;
            }
            conf = splitter.confidence(fileBytes);
            // Ka80 has to reach 0.5 before it is tried, while every other splitter only needs 0.1.
            double minConf = splitter instanceof Ka80FrameFormat ? 0.5 : 0.1;
            if (conf < minConf) {
                Log.d("OpusDecodeService", "  跳过 " + splitter.name() + ": 置信度=" + formatScore(conf));
                continue;
            }
            // split returns the frames together with a realignment count that is only logged. An
            // empty frame list moves on to the next splitter.
            app.chunk.FileChunk chunk = splitter.split(fileBytes);
            List<byte[]> frames = chunk.frames;
            if (frames.isEmpty()) {
                Log.d("OpusDecodeService", "  " + splitter.name() + ": 切帧结果为空");
                continue;
            }
            Log.d("OpusDecodeService", "  尝试 " + splitter.name() + ": 置信度=" + formatScore(conf) + " 帧数=" + frames.size() + " 重对齐=" + chunk.realignments);

            // 逐帧解码并流式写入 WAV
            boolean decoded = false;
            // The full source size, not the sum of frame sizes, is the denominator of the
            // PCM-to-source ratio check.
            int totalBytes = fileBytes.length;
            int totalFrames = frames.size();
            OpusDecoder decoder = new OpusDecoder();
            // A fresh decoder is made for every attempt and released in the finally block, so
            // decoder state from one splitter never leaks into the next.
            decoder.create(sampleRate);
            if (decoder.isReady()) {
                // A decode result outside 1 to maxSamples counts as a failed frame. The pcm array
                // is sized for the larger limit so one buffer serves every rate.
                int maxSamples = (sampleRate == 48000) ? 5760 : 1920;
                short[] pcm = new short[5760];
                int decodeCount = 0;
                long totalSamples = 0;
                // Staging buffer for little-endian PCM bytes. It is flushed whenever the next
                // two-byte sample would not fit, so output is written in blocks of up to 8192
                // bytes.
                byte[] pcmBuf = new byte[8192];
                int pcmLen = 0;

                // Holds the first five decoded frames plus at most 30 more chosen by shouldSample,
                // so at most 35 chunks, which matches the initial capacity.
                java.util.ArrayList<short[]> pcmSamples = new java.util.ArrayList<>(35);
                // Index of the middle frame, used as the reference for the repeated-value check.
                // If that frame fails to decode, validation falls back to the middle sampled
                // chunk.
                int midIdx = Math.max(0, totalFrames / 2);
                short[] midPcmChunk = null;

                new File(wavFilePath).delete();
                boolean streamFailed = false;
                try (FileOutputStream fos = new FileOutputStream(wavFilePath)) {
                    // The header is written with a data size of 0 because the final size is known
                    // only after decoding. validateAndFinalizeWav rewrites it in place.
                    fos.write(buildWavHeader(0, sampleRate));

                    for (int i = 0; i < totalFrames; i++) {
                        byte[] opusData = frames.get(i);
                        // Clearing each slot after reading it lets the frame be garbage collected
                        // while a long list is still being decoded.
                        frames.set(i, null);
                        // Empty or single-byte frames are skipped without decoding. They still
                        // count in totalFrames, so they lower the success rate.
                        if (opusData == null || opusData.length <= 1) continue;

                        int samples = decoder.decode(opusData, pcm);
                        // Out-of-range results are dropped without touching the counters, so
                        // decodeCount and totalSamples cover only frames whose PCM went into the
                        // file.
                        if (samples <= 0 || samples > maxSamples) continue;
                        decodeCount++;
                        totalSamples += samples;

                        for (int s = 0; s < samples; s++) {
                            short sample = pcm[s];
                            if (pcmLen + SAMPLE_SIZE > pcmBuf.length) {
                                fos.write(pcmBuf, 0, pcmLen); pcmLen = 0;
                            }
                            // Low byte first, matching the little-endian 16-bit PCM that the WAV
                            // header declares.
                            pcmBuf[pcmLen++] = (byte)(sample & 0xFF);
                            pcmBuf[pcmLen++] = (byte)((sample >> 8) & 0xFF);
                        }

                        // The first five decoded frames are always kept for the silence check.
                        // After that, shouldSample picks evenly spaced frame indexes by position,
                        // counting failed frames too.
                        if (pcmSamples.size() < 5) {
                            // The chunk is copied because pcm is reused by the next decode call.
                            pcmSamples.add(copyShorts(pcm, samples));
                        } else if (shouldSample(i, totalFrames, pcmSamples.size() - 5)) {
                            pcmSamples.add(copyShorts(pcm, samples));
                        }

                        if (i == midIdx) {
                            midPcmChunk = copyShorts(pcm, samples);
                        }
                    }

                    // Writes whatever remains in the staging buffer. Without it, up to 8190
                    // trailing bytes would be lost before the header is patched.
                    if (pcmLen > 0) fos.write(pcmBuf, 0, pcmLen);
                } catch (IOException e) {
                    Log.e("OpusDecodeService", "  streamDecodeFrames IO: " + e.getMessage());
                    decoder.release();
                    new File(wavFilePath).delete();
                    streamFailed = true;
                } finally {
                    decoder.release();
                }
                // Validation runs only if the whole stream was written. After an IOException the
                // file has already been deleted.
                if (!streamFailed) {
                    decoded = validateAndFinalizeWav(wavFilePath, pcmSamples, midPcmChunk, decodeCount,
                        totalFrames, totalSamples, totalBytes, sampleRate);
                }
            } else {
                Log.e("OpusDecodeService", "  libopus 解码器创建失败");
            }
            // Releases the remaining list storage before the next splitter is tried.
            frames.clear();
            if (decoded) {
                Log.d("OpusDecodeService", "✓ 解码成功: splitter=" + splitter.name());
                Log.d("OpusDecodeService", "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                return wavFilePath;
            }
        }

        Log.d("OpusDecodeService", "所有 splitter 失败，尝试暴力搜索帧大小...");

        // 流式暴力搜索 — 不载入整文件，从候选帧大小中挑解码率最高的
        int[] candidateSizes = {80, 40, 60, 78, 100, 120, 160, 48, 64};
        int fileMaxSamples = sampleRate == 48000 ? 5760 : 1920;
        // If no size scores, the defaults stay at 80 and 0, and the score threshold below blocks
        // decoding.
        int fileBestFrameSize = 80, fileBestScore = 0;
        boolean searchFailed = false;
        try (RandomAccessFile raf = new RandomAccessFile(opusFilePath, "r")) {
            for (int fs : candidateSizes) {
                // 至少需要 5 帧大小的数据才能做有意义的测试
                if (fileLength < (long) fs * 5) continue;
                OpusDecoder tryDecoder = new OpusDecoder();
                tryDecoder.create(sampleRate);
                if (!tryDecoder.isReady()) { tryDecoder.release(); continue; }
                try {
                    byte[] tf = new byte[fs];
                    short[] tp = new short[5760];
                    int s = 0, fi = 0;
                    // Tests at most the first 50 whole frames, read at absolute offsets fi × fs
                    // from the start of the file.
                    while ((long) fi * fs + fs <= fileLength && fi < 50) {
                        raf.seek((long) fi * fs);
                        raf.readFully(tf);
                        int n = tryDecoder.decode(tf, tp);
                        if (n > 0 && n <= fileMaxSamples) s++;
                        fi++;
                    }
                    // Example: if 80 and 40 both decode 50 of 50 frames, 80 is kept because it was
                    // tried first and 40 does not beat it.
                    if (s > fileBestScore) { fileBestScore = s; fileBestFrameSize = fs; }
                } finally {
                    tryDecoder.release();
                }
            }
        } catch (IOException e) {
            Log.w("OpusDecodeService", "  bruteForceToWavFromFile: " + e.getMessage());
            searchFailed = true;
        }
        boolean streamOk = false;
        if (!searchFailed) {
            Log.d("OpusDecodeService", "  暴力搜索(文件): bestFrameSize=" + fileBestFrameSize + " testScore=" + fileBestScore + "/50");
            // 50 帧中可解码 >= 10 视为有效
            if (fileBestScore >= 10) {
                streamOk = decodeFixedFromFile(opusFilePath, fileLength, fileBestFrameSize, sampleRate, wavFilePath);
            }
        }
        if (streamOk) {
            Log.d("OpusDecodeService", "✓ 暴力搜索成功");
            Log.d("OpusDecodeService", "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            return wavFilePath;
        }

        // The in-memory search runs only when the whole file was loaded, and repeats the same
        // scoring over the array.
        if (fileBytes != null) {
            int[] tryFrameSizes = {80, 40, 60, 78, 100, 120, 160, 48, 64};
            int bestFrameSize = 80;
            int bestScore = 0;
            int maxSamplesCheck = (sampleRate == 48000) ? 5760 : 1920;
            for (int fs : tryFrameSizes) {
                // fs × 5 stays within int range here because fs is at most 160.
                if (fileBytes.length < fs * 5) continue;
                OpusDecoder tryDecoder = new OpusDecoder();
                tryDecoder.create(sampleRate);
                if (!tryDecoder.isReady()) {
                    tryDecoder.release();
                    continue;
                }
                int s = 0;
                try {
                    byte[] tf = new byte[fs];
                    short[] tp = new short[5760];
                    int pos = 0, tested = 0;
                    while (pos + fs <= fileBytes.length && tested < 50) {
                        System.arraycopy(fileBytes, pos, tf, 0, fs);
                        int n = tryDecoder.decode(tf, tp);
                        if (n > 0 && n <= maxSamplesCheck) s++;
                        tested++;
                        pos += fs;
                    }
                } finally {
                    tryDecoder.release();
                }
                if (s > bestScore) {
                    bestScore = s;
                    bestFrameSize = fs;
                }
            }
            Log.d("OpusDecodeService", "  暴力搜索: bestFrameSize=" + bestFrameSize + " testScore=" + bestScore + "/50");
            boolean decoded = false;
            if (bestScore >= 10) {
                // Trailing bytes shorter than one frame are ignored. For example, 8050 bytes at 80
                // per frame gives 100 frames and 50 unused bytes.
                int frameCount = fileBytes.length / bestFrameSize;
                if (frameCount > 0) {
                    OpusDecoder decoder = new OpusDecoder();
                    decoder.create(sampleRate);
                    if (decoder.isReady()) {
                        int maxSamples = (sampleRate == 48000) ? 5760 : 1920;
                        short[] pcm = new short[5760];
                        byte[] frame = new byte[bestFrameSize];
                        byte[] pcmBuf = new byte[8192];
                        int pcmLen = 0;
                        long totalSamples = 0;
                        java.util.ArrayList<short[]> pcmSamples = new java.util.ArrayList<>(35);
                        int decodeCount = 0;
                        int midIdx = Math.max(0, frameCount / 2);
                        short[] midChunk = null;
                        new File(wavFilePath).delete();
                        boolean streamFailed = false;
                        try (FileOutputStream fos = new FileOutputStream(wavFilePath)) {
                            fos.write(buildWavHeader(0, sampleRate));
                            for (int fi = 0; fi < frameCount; fi++) {
                                // Frame fi starts at fi × bestFrameSize, so frames are taken back
                                // to back with no resynchronisation.
                                System.arraycopy(fileBytes, fi * bestFrameSize, frame, 0, bestFrameSize);
                                int n = decoder.decode(frame, pcm);
                                if (n <= 0 || n > maxSamples) continue;
                                decodeCount++;
                                totalSamples += n;
                                for (int seg = 0; seg < n; seg++) {
                                    short s = pcm[seg];
                                    if (pcmLen + SAMPLE_SIZE > pcmBuf.length) {
                                        fos.write(pcmBuf, 0, pcmLen); pcmLen = 0;
                                    }
                                    pcmBuf[pcmLen++] = (byte)(s & 0xFF);
                                    pcmBuf[pcmLen++] = (byte)((s >> 8) & 0xFF);
                                }
                                if (pcmSamples.size() < 5) {
                                    pcmSamples.add(copyShorts(pcm, n));
                                } else if (shouldSample(fi, frameCount, pcmSamples.size() - 5)) {
                                    pcmSamples.add(copyShorts(pcm, n));
                                }
                                if (fi == midIdx) midChunk = copyShorts(pcm, n);
                            }
                            if (pcmLen > 0) fos.write(pcmBuf, 0, pcmLen);
                        } catch (IOException e) {
                            Log.e("OpusDecodeService", "  streamDecodeFixed IO: " + e.getMessage());
                            decoder.release();
                            new File(wavFilePath).delete();
                            streamFailed = true;
                        } finally {
                            decoder.release();
                        }
                        if (!streamFailed) {
                            decoded = validateAndFinalizeWav(wavFilePath, pcmSamples, midChunk,
                                decodeCount, frameCount, totalSamples, fileBytes.length, sampleRate);
                        }
                    } else {
                        Log.e("OpusDecodeService", "  libopus 解码器创建失败");
                    }
                }
            }
            if (decoded) {
                Log.d("OpusDecodeService", "✓ 暴力搜索成功");
                Log.d("OpusDecodeService", "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                return wavFilePath;
            }
        }

        // The default equals the rate that triggers the probe, so with no histogram evidence no
        // retry happens.
        int suggestedRate = 16000;

        // 16kHz 失败时，按每 80 字节的首字节推断实际采样率
        if (sampleRate == 16000) {
            if (fileBytes != null) {
                java.util.HashMap<Integer, Integer> magHist = new java.util.HashMap<>();
                // Takes the first byte of every 80-byte slot from the start of the file. The
                // histogram keys are that byte's top five bits, so they range from 0 to 31.
                for (int fi2 = 0; fi2 < fileBytes.length && magHist.size() < 100; fi2 += 80) {
                    byte b = fileBytes[fi2];
                    // Example: byte 0x4B is 75, and 75 >> 3 gives 9. If 9 is the most common key,
                    // pickBestSampleRate returns 16000 and no retry happens.
                    int ct = (b & 0xFF) >> 3;
                    int mc = ct & 0x1F;
                    magHist.put(mc, magHist.getOrDefault(mc, 0) + 1);
                }
                suggestedRate = pickBestSampleRate(magHist);
            } else {
                // 没有整文件数据，从文件按 80 字节间隔取样
                java.util.HashMap<Integer, Integer> magHist = new java.util.HashMap<>();
                boolean probeOk = true;
                // Same 80-byte sampling as above, but reading one byte at a time from disk because
                // the whole file was not loaded.
                try (RandomAccessFile raf2 = new RandomAccessFile(opusFilePath, "r")) {
                    byte[] probe = new byte[1];
                    long probeStart = 0;
                    while (probeStart < fileLength && magHist.size() < 100) {
                        raf2.seek(probeStart);
                        // A short read means the end of the file was reached, so sampling stops
                        // with the histogram collected so far.
                        if (raf2.read(probe) != 1) break;
                        int ct = (probe[0] & 0xFF) >> 3;
                        magHist.put(ct, magHist.getOrDefault(ct, 0) + 1);
                        probeStart += 80;
                    }
                } catch (IOException ignored) {
                    probeOk = false;
                }
                if (probeOk) {
                    suggestedRate = pickBestSampleRate(magHist);
                }
            }

            if (suggestedRate != sampleRate) {
                Log.d("OpusDecodeService", "16kHz 失败，检测到建议采样率: " + suggestedRate + "，重试...");
                // Restarts the whole pipeline at the new rate, including splitter selection and
                // the brute force.
                return decodeOpusToWav(opusFilePath, deviceType, suggestedRate);
            }
        }

        Log.e("OpusDecodeService", "✗ 所有策略均失败");
        Log.d("OpusDecodeService", "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        return null;
    }

    /**
     * Locale.US forces a dot as decimal separator, so 0.3 always logs as "0.30" whatever the
     * device locale.
     */
    public static String formatScore(double s) {
        return String.format(Locale.US, "%.2f", s);
    }

    /**
     * 纯文件流式 Fixed 解码 — 不载入整文件，支持超大文件。
     * 
     * 读帧 → 解码 → 写文件，并在读取时实时收集 chunk 用于验证。
     * PCM/opus 比值按源文件大小计算。
     */
    public static boolean decodeFixedFromFile(String opusFilePath, long fileLen, int frameSize,
                                               int sampleRate, String wavFilePath) {
        // Rejects a non-positive frame size or a file shorter than one frame before the output
        // file is touched. For example, fileLen 8050 and frameSize 80 give 100 frames.
        if (frameSize <= 0 || fileLen < frameSize) return false;
        int frameCount = (int) (fileLen / frameSize);
        if (frameCount <= 0) return false;

        // Only this method releases the decoder. Every return after a successful create goes
        // through the finally block below.
        OpusDecoder decoder = new OpusDecoder();
        decoder.create(sampleRate);
        if (!decoder.isReady()) {
            Log.e("OpusDecodeService", "  libopus 解码器创建失败");
            return false;
        }

        int maxSamples = sampleRate == 48000 ? 5760 : 1920;
        short[] pcm = new short[5760];
        byte[] frame = new byte[frameSize];
        byte[] pcmBuf = new byte[8192];
        int pcmLen = 0;
        long totalSamples = 0;
        int decodeCount = 0;
        java.util.ArrayList<short[]> pcmSamples = new java.util.ArrayList<>(35);
        int midIdx = Math.max(0, frameCount / 2);
        short[] midChunk = null;

        // Deleted first so no earlier attempt's file stays behind if opening or writing fails.
        new File(wavFilePath).delete();
        try (RandomAccessFile raf = new RandomAccessFile(opusFilePath, "r");
             FileOutputStream fos = new FileOutputStream(wavFilePath)) {
            fos.write(buildWavHeader(0, sampleRate));
            for (int fi = 0; fi < frameCount; fi++) {
                // Offsets are computed as long so frames beyond 2 GiB are addressed correctly. The
                // frame count was rounded down, so readFully always finds a whole frame.
                raf.seek((long) fi * frameSize);
                raf.readFully(frame);
                int n = decoder.decode(frame, pcm);
                if (n <= 0 || n > maxSamples) continue;
                decodeCount++;
                totalSamples += n;
                for (int s = 0; s < n; s++) {
                    short val = pcm[s];
                    if (pcmLen + SAMPLE_SIZE > pcmBuf.length) {
                        fos.write(pcmBuf, 0, pcmLen); pcmLen = 0;
                    }
                    pcmBuf[pcmLen++] = (byte)(val & 0xFF);
                    pcmBuf[pcmLen++] = (byte)((val >> 8) & 0xFF);
                }
                // Same sampling scheme as the in-memory path, so validation sees comparable chunks
                // whichever path produced them.
                if (pcmSamples.size() < 5) {
                    pcmSamples.add(copyShorts(pcm, n));
                } else if (shouldSample(fi, frameCount, pcmSamples.size() - 5)) {
                    pcmSamples.add(copyShorts(pcm, n));
                }
                if (fi == midIdx) midChunk = copyShorts(pcm, n);
            }
            if (pcmLen > 0) fos.write(pcmBuf, 0, pcmLen);
        } catch (IOException e) {
            // An I/O failure removes the partial file and reports failure, so the caller moves on
            // to its next strategy.
            Log.e("OpusDecodeService", "  streamDecodeFixedFromFile IO: " + e.getMessage());
            decoder.release();
            new File(wavFilePath).delete();
            return false;
        } finally {
            decoder.release();
        }

        // The source size is capped at Integer.MAX_VALUE because the validator takes an int byte
        // count.
        return validateAndFinalizeWav(wavFilePath, pcmSamples, midChunk, decodeCount,
                frameCount, totalSamples, (int) Math.min(fileLen, Integer.MAX_VALUE), sampleRate);
    }

    /**
     * Copies the first n samples into a new array. It needs 0 ≤ n ≤ src.length, which the callers'
     * range check on decode results provides.
     */
    public static short[] copyShorts(short[] src, int n) {
        short[] dst = new short[n];
        System.arraycopy(src, 0, dst, 0, n);
        return dst;
    }

    /**
     * Picks the key with the highest count. A tie goes to whichever entry the HashMap iterates
     * first, because only a strictly higher count replaces the best. Examples: key 2 or 17 gives
     * 8000, 5 gives 12000, 9 or 21 gives 16000, 12 or 25 gives 24000, and 14, 15 or 28 to 31 gives
     * 48000. An empty histogram gives 16000.
     */
    public static int pickBestSampleRate(java.util.HashMap<Integer, Integer> magHist) {
        int bestMag = -1, bestCnt = -1;
        for (java.util.Map.Entry<Integer, Integer> e : magHist.entrySet()) {
            if (e.getValue() > bestCnt) { bestCnt = e.getValue(); bestMag = e.getKey(); }
        }
        if (bestMag < 0) return 16000;
        if (bestMag <= 3 || (bestMag >= 16 && bestMag <= 19)) return 8000;
        if (bestMag <= 7) return 12000;
        if (bestMag <= 11 || (bestMag >= 20 && bestMag <= 23)) return 16000;
        if (bestMag <= 13 || (bestMag >= 24 && bestMag <= 27)) return 24000;
        return 48000;
    }

    /**
     * currentSize counts only the extra chunks beyond the first five, so the cap of 30 limits the
     * total to 35. Example: with 3000 frames the step is 100, so frames 500, 600 and so on are
     * taken while room remains. With fewer than 30 frames the step is 1.
     */
    public static boolean shouldSample(int frameIdx, int totalFrames, int currentSize) {
        if (currentSize >= 30) return false;
        int step = Math.max(1, totalFrames / 30);
        return (frameIdx % step) == 0;
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure: no decoded PCM, success
     * rate under 30 percent, PCM bytes under 1.5 times the source bytes, the first chunks all
     * silent, too little dynamic range, or a reference frame that is mostly repeated values. A
     * failure deletes the file and returns false. A pass rewrites the header.
     */
    public static boolean validateAndFinalizeWav(String wavFilePath,
                                                 java.util.ArrayList<short[]> pcmSamples,
                                                 short[] refFrame, int decodeCount,
                                                 int totalFrames, long totalSamples,
                                                 int sourceBytes, int sampleRate) {
        boolean valid = true;
        String reason = "OK";
        double successRate = 0;
        double pcmRatio = 0;
        // Total PCM data bytes. For example, 1000 frames of 320 samples give 320000 samples, so
        // 640000 bytes.
        int pcmBuf = (int)(totalSamples * SAMPLE_SIZE);

        if (decodeCount <= 0 || pcmSamples.isEmpty()) {
            valid = false;
            reason = "PCM 数据为空";
        } else {
            // Example: 290 decoded out of 1000 frames is 0.29, which is rejected. 300 out of 1000
            // passes this step.
            successRate = totalFrames > 0 ? (double) decodeCount / totalFrames : 0;
            if (successRate < 0.3) {
                valid = false;
                reason = String.format(Locale.US, "解码成功率过低: %.1f%%", successRate * 100);
            } else {
                // Example: 640000 PCM bytes from an 80000-byte source give a ratio of 8.0, which
                // passes. A source of 500000 bytes gives 1.28 and is rejected.
                pcmRatio = (double) pcmBuf / Math.max(sourceBytes, 1);
                if (pcmRatio < 1.5) {
                    valid = false;
                    reason = String.format(Locale.US, "PCM/opus 比值过低: %.2f (期望 > 2)", pcmRatio);
                } else {
                    // The first up to five stored chunks are the first five successfully decoded
                    // frames, so this rejects output that starts completely silent.
                    int checkCount = Math.min(pcmSamples.size(), 5);
                    int zeroChunks = 0;
                    for (int s = 0; s < checkCount; s++) {
                        short[] chunk = pcmSamples.get(s);
                        boolean allZero = true;
                        for (short v : chunk) { if (v != 0) { allZero = false; break; } }
                        if (allZero) zeroChunks++;
                    }
                    if (zeroChunks == checkCount) {
                        valid = false;
                        reason = "前 " + checkCount + " 个 chunk 全部为零（静音）";
                    } else {
                        int globalMax = 0;
                        // With at most 35 stored chunks this step works out to 1. For example, 35
                        // / 30 is 1, so every stored chunk is scanned for the peak.
                        int step_v = Math.max(1, pcmSamples.size() / Math.min(pcmSamples.size(), 30));
                        for (int ci = 0; ci < pcmSamples.size(); ci += step_v) {
                            short[] chunk = pcmSamples.get(ci);
                            for (short v : chunk) { int av = Math.abs(v); if (av > globalMax) globalMax = av; }
                        }
                        // Quiet output is rejected only when the success rate is also below 95
                        // percent, so a fully decodable quiet recording still passes.
                        if (successRate < 0.95 && globalMax < 50) {
                            valid = false;
                            reason = "动态范围过小: maxAbs=" + globalMax;
                        } else {
                            // The middle frame is preferred. If it was never decoded, the middle
                            // stored chunk is used instead.
                            short[] checkFrame = refFrame != null ? refFrame :
                                pcmSamples.get(pcmSamples.size() / 2);
                            double consecutiveDupRate = 0;
                            // Frames shorter than 10 samples skip this check and keep a duplicate
                            // rate of 0.
                            if (checkFrame != null && checkFrame.length >= 10) {
                                int dupCount = 0;
                                for (int ci = 1; ci < checkFrame.length; ci++) {
                                    if (checkFrame[ci] == checkFrame[ci - 1]) dupCount++;
                                }
                                // Example: 320 samples with 300 equal neighbour pairs give 300 /
                                // 319, about 0.94. That is above 0.8, so the output is rejected.
                                consecutiveDupRate = (double) dupCount / (checkFrame.length - 1);
                            }
                            if (consecutiveDupRate > 0.8) {
                                valid = false;
                                reason = String.format(Locale.US, "连续重复值比例过高: %.1f%%", consecutiveDupRate * 100);
                            }
                        }
                    }
                }
            }
        }

        ValidationResult result = valid
                ? new ValidationResult(true, "OK", successRate, pcmBuf)
                : new ValidationResult(reason, successRate);
        Log.d("OpusDecodeService", "  验证: " + result);
        if (!result.valid) {
            // A rejected file is deleted so the caller's next strategy, or a caller checking the
            // path, never finds half-valid output.
            new File(wavFilePath).delete();
            return false;
        }

        // Mode "rw" does not truncate, so overwriting the first 44 bytes keeps the PCM data
        // already written after them.
        try (RandomAccessFile wavRaf = new RandomAccessFile(wavFilePath, "rw")) {
            wavRaf.seek(0);
            wavRaf.write(buildWavHeader(pcmBuf, sampleRate));
        } catch (IOException e) {
            Log.e("OpusDecodeService", "patchWavHeader failed: " + e.getMessage());
        }
        // The reported size is the 44-byte header plus the data bytes.
        long finalSize = 44 + pcmBuf;
        Log.d("OpusDecodeService", "WAV 写入完成: size=" + finalSize + " path=" + wavFilePath);
        return true;
    }

    /**
     * Builds the 44-byte RIFF header for mono 16-bit little-endian PCM. Example: at 16000 Hz the
     * byte rate is 32000 and the block align is 2, and a data size of 640000 gives a RIFF size of
     * 640036.
     */
    public static byte[] buildWavHeader(int pcmDataSize, int sampleRate) {
        int channels = 1;
        int bitsPerSample = 16;
        int byteRate = sampleRate * channels * bitsPerSample / 8;
        int blockAlign = channels * bitsPerSample / 8;
        
        ByteBuffer buffer = ByteBuffer.allocate(44);
        buffer.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        
        buffer.put("RIFF".getBytes());
        buffer.putInt(36 + pcmDataSize);
        buffer.put("WAVE".getBytes());
        buffer.put("fmt ".getBytes());
        // The format chunk length is 16 and format tag 1 means uncompressed PCM, as the WAV layout
        // defines.
        buffer.putInt(16);
        buffer.putShort((short) 1);
        buffer.putShort((short) channels);
        buffer.putInt(sampleRate);
        buffer.putInt(byteRate);
        buffer.putShort((short) blockAlign);
        buffer.putShort((short) bitsPerSample);
        buffer.put("data".getBytes());
        buffer.putInt(pcmDataSize);
        
        return buffer.array();
    }

    /**
     * Zero and negative levels are rejected with IllegalArgumentException.
     */
    public static final void checkParallelism(int parallelism) {
        if (parallelism < 1) {
            throw new IllegalArgumentException("Expected positive parallelism level, but got " + parallelism);
        }
    }

    /**
     * Overflow is only possible when both operands share a sign and the result's sign differs.
     * Example: Long.MAX_VALUE + 1 wraps negative, so a ^ b is non-negative and a ^ result is
     * negative, and the call throws.
     */
    public static long checkedAdd(long a, long b) {
        long result = a + b;
        if (!((a ^ b) < 0L | (a ^ result) >= 0L)) {
            throw new ArithmeticException("overflow: checkedAdd(" + a + ", " + b + ")");
        }
        return result;
    }

    /**
     * The exception's stack trace is cut so it starts at the frame that called into this class.
     */
    public static void throwUninitializedProperty(String propertyName) {
        UninitializedPropertyAccessException exception = new UninitializedPropertyAccessException("lateinit property " + propertyName + " has not been initialized");
        sanitizeStackTrace(OpusWavUtil.class.getName(), exception);
        throw exception;
    }

    /**
     * Walks the SEI messages in the buffer until one byte or less remains. Each message's type and
     * size are read, then the cursor jumps to the end of its payload. Only type 4 payloads of at
     * least 8 bytes are inspected, and only one country code, two provider codes and user data
     * type 3 pass. A provider code of 49 also needs a matching four-byte identifier. A size that
     * is missing or runs past the limit stops parsing.
     */
    public static void consumeSeiMessages(long presentationTimeUs, ParsableByteArray seiBuffer, TrackOutput[] outputs) {
        while (true) {
            if (seiBuffer.limit - seiBuffer.position <= 1) {
                return;
            }
            // 负载类型与长度均以 0xFF 连续累加编码
            int payloadType = 0;
            int typeByte;
            do {
                if (seiBuffer.limit - seiBuffer.position == 0) {
                    payloadType = -1;
                    break;
                }
                typeByte = seiBuffer.readUnsignedByte();
                // Example: bytes FF 05 add up to 260. Running out of bytes sets -1, which sends
                // the message to the malformed branch below.
                payloadType += typeByte;
            } while (typeByte == 255);
            int payloadSize = 0;
            int sizeByte;
            do {
                if (seiBuffer.limit - seiBuffer.position == 0) {
                    payloadSize = -1;
                    break;
                }
                sizeByte = seiBuffer.readUnsignedByte();
                payloadSize += sizeByte;
            } while (sizeByte == 255);
            int startPosition = seiBuffer.position;
            // The next message position is fixed before the payload is read, so the cursor ends up
            // after the payload however much consumeCcData consumed.
            int nextPosition = startPosition + payloadSize;
            if (payloadSize != -1 && payloadSize <= seiBuffer.limit - startPosition) {
                if (payloadType == 4 && payloadSize >= 8) {
                    int countryCode = seiBuffer.readUnsignedByte();
                    int providerCode = seiBuffer.readUnsignedShort();
                    int userIdentifier = providerCode == 49 ? seiBuffer.readInt() : 0;
                    int userDataTypeCode = seiBuffer.readUnsignedByte();
                    if (providerCode == 47) {
                        // Provider 47 has one extra byte before the caption data, which is skipped
                        // so both providers leave the cursor at the same field.
                        seiBuffer.skipBytes(1);
                    }
                    boolean supported = countryCode == 181 && (providerCode == 49 || providerCode == 47)
                            && userDataTypeCode == 3;
                    if (providerCode == 49) {
                        supported &= userIdentifier == 1195456820;
                    }
                    if (supported) {
                        consumeCcData(presentationTimeUs, seiBuffer, outputs);
                    }
                }
            } else {
                util.Logger.warn("CeaUtil", "Skipping remainder of malformed SEI NAL unit.");
                // Jumping to the limit makes the outer loop end at its next size check.
                nextPosition = seiBuffer.limit;
            }
            seiBuffer.setPosition(nextPosition);
        }
    }

    /**
     * Changes only ASCII A–Z. When there is none, the same String instance is returned. The inner
     * loop starts at the first uppercase index, and XOR 0x20 flips the case bit, so 'A' (0x41)
     * becomes 'a' (0x61).
     */
    public static String toLowerCase(String string) {
        int length = string.length();
        for (int i = 0; i < length; i++) {
            char c = string.charAt(i);
            if (c >= 'A' && c <= 'Z') {
                char[] chars = string.toCharArray();
                for (; i < length; i++) {
                    char current = chars[i];
                    if (current >= 'A' && current <= 'Z') {
                        chars[i] = (char) (current ^ 0x20);
                    }
                }
                return String.valueOf(chars);
            }
        }
        return string;
    }

    /**
     * Bit 0x40 of the first byte gates processing. The low five bits give the number of three-byte
     * entries, so 0x45 means 5 entries and a 15-byte sample. The position is reset before each
     * output so every track receives the same bytes. The timestamp must not be the unset sentinel
     * that parseXmp and readPcr also use.
     */
    public static void consumeCcData(long presentationTimeUs, ParsableByteArray ccDataBuffer, TrackOutput[] outputs) {
        int firstByte = ccDataBuffer.readUnsignedByte();
        if ((firstByte & 0x40) == 0) {
            return;
        }
        ccDataBuffer.skipBytes(1);
        int sampleLength = (firstByte & 0x1f) * 3;
        int sampleStartPosition = ccDataBuffer.position;
        for (TrackOutput output : outputs) {
            ccDataBuffer.setPosition(sampleStartPosition);
            output.sampleData(sampleLength, ccDataBuffer);
            Require.state(presentationTimeUs != -9223372036854775807L);
            output.sampleMetadata(presentationTimeUs, 1, sampleLength, 0, null);
        }
    }

    /**
     * Mirror of toLowerCase for ASCII a–z, returning the same instance when nothing changes.
     */
    public static String toUpperCase(String string) {
        int length = string.length();
        for (int i = 0; i < length; i++) {
            char c = string.charAt(i);
            if (c >= 'a' && c <= 'z') {
                char[] chars = string.toCharArray();
                for (; i < length; i++) {
                    char current = chars[i];
                    if (current >= 'a' && current <= 'z') {
                        chars[i] = (char) (current ^ 0x20);
                    }
                }
                return String.valueOf(chars);
            }
        }
        return string;
    }

    public static final void walkCallerFrames(coroutines.Continuation continuation, coroutines.CoroutineContext context) {
        if (!(continuation instanceof coroutines.CoroutineStackFrame)) {
            return;
        }
        if (context.get(CoroutineId.KEY) == null) {
            return;
        }
        coroutines.CoroutineStackFrame frame = (coroutines.CoroutineStackFrame) continuation;
        do {
            frame = frame.getCallerFrame();
        } while (frame != null);
    }

    /**
     * Copies until read returns -1 and returns the total number of bytes. It does not close either
     * stream, and bufferSize must be positive.
     */
    public static final long copyStream(FileInputStream input, OutputStream output, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        int read = input.read(buffer);
        long total = 0L;
        for (; read >= 0; read = input.read(buffer)) {
            output.write(buffer, 0, read);
            total += (long) read;
        }
        return total;
    }

    /**
     * Needs at least seven bytes: the type byte and the six identifier characters named in the
     * error message. In quiet mode each mismatch returns false instead of throwing. The && chain
     * stops reading at the first wrong byte, so on failure the buffer position depends on where
     * the mismatch was.
     */
    public static boolean verifyVorbisHeader(int headerType, ParsableByteArray header, boolean quiet) throws ParserException {
        if (header.limit - header.position < 7) {
            if (!quiet) {
                throw ParserException.createForMalformedContainer("too short header: " + (header.limit - header.position), null);
            }
            return false;
        }
        if (header.readUnsignedByte() != headerType) {
            if (!quiet) {
                throw ParserException.createForMalformedContainer("expected header type " + Integer.toHexString(headerType), null);
            }
            return false;
        }
        if (header.readUnsignedByte() == 118 && header.readUnsignedByte() == 111 && header.readUnsignedByte() == 114
                && header.readUnsignedByte() == 98 && header.readUnsignedByte() == 105
                && header.readUnsignedByte() == 115) {
            return true;
        }
        if (!quiet) {
            throw ParserException.createForMalformedContainer("expected characters 'vorbis'", null);
        }
        return false;
    }

    /**
     * block must be a BaseContinuation, or the cast throws ClassCastException.
     */
    public static final coroutines.Continuation createCoroutine(Object receiver, coroutines.Continuation completion, kotlin.jvm.functions.Function2 block) {
        checkParameterIsNotNull(completion, "completion");
        return ((coroutines.BaseContinuation) block).create(receiver, completion);
    }

    public static trackselection.FallbackOptions createFallbackOptions(trackselection.TrackSelection trackSelection) {
        // Counts the tracks that isTrackExcluded reports for this time as excluded.
        long nowMs = SystemClock.elapsedRealtime();
        int length = ((trackselection.BaseTrackSelection) trackSelection).tracks.length;
        int excludedCount = 0;
        for (int i = 0; i < length; i++) {
            if (((trackselection.BaseTrackSelection) trackSelection).isTrackExcluded(nowMs, i)) {
                excludedCount++;
            }
        }
        return new trackselection.FallbackOptions(1, 0, length, excludedCount);
    }

    // 只删除文件，目录本身保留
    public static boolean deleteFiles(File file) {
        // Recurses into subdirectories. A directory whose listing returns null yields false.
        // Evaluating deleteFiles before the && still visits every child after a failure. The
        // delete result is not checked, so a plain file always yields true.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null) {
                return false;
            }
            boolean success = true;
            for (File child : files) {
                success = deleteFiles(child) && success;
            }
            return success;
        }
        file.delete();
        return true;
    }

    /**
     * Truncating division, then a one-step correction toward the rounding mode. signum is -1 when
     * the operands differ in sign and 1 otherwise. Example: 7 / 2 gives 3 with remainder 1, and
     * HALF_UP rounds up to 4, while HALF_EVEN gives 4 for 7/2 but 2 for 5/2. Also -7 / 2 with
     * FLOOR gives -3, then -4. A zero divisor throws ArithmeticException at the division.
     */
    public static long divide(long dividend, long divisor, RoundingMode mode) {
        Objects.requireNonNull(mode);
        long quotient = dividend / divisor;
        long remainder = dividend - divisor * quotient;
        if (remainder == 0L) {
            return quotient;
        }
        int signum = (int) ((dividend ^ divisor) >> 63) | 1;
        boolean increment;
        switch (mode) {
            case UNNECESSARY:
                // This case is reached only with a nonzero remainder, because an exact quotient
                // returned earlier, so UNNECESSARY always throws here.
                if (remainder != 0L) {
                    throw new ArithmeticException("mode was UNNECESSARY, but rounding was necessary");
                }
                increment = false;
                break;
            case DOWN:
                increment = false;
                break;
            case FLOOR:
                increment = signum < 0;
                break;
            case UP:
                increment = true;
                break;
            case CEILING:
                increment = signum > 0;
                break;
            case HALF_DOWN:
            case HALF_UP:
            case HALF_EVEN:
                {
                    long absRemainder = Math.abs(remainder);
                    // Negative means the remainder is below half the divisor, zero means exactly
                    // half, and positive means above half. Example: 1 − (2 − 1) = 0 for 7 / 2.
                    long compareToHalf = absRemainder - (Math.abs(divisor) - absRemainder);
                    if (compareToHalf == 0L) {
                        increment = mode == RoundingMode.HALF_UP
                                || mode == RoundingMode.HALF_EVEN && (1L & quotient) != 0L;
                    } else {
                        increment = compareToHalf > 0L;
                    }
                    break;
                }
            default:
                throw new AssertionError();
        }
        return increment ? quotient + signum : quotient;
    }

    /**
     * Reference equality first, so two nulls are equal and a null first argument does not throw.
     */
    public static boolean objectsEqual(Object first, Object second) {
        return first == second || first != null && first.equals(second);
    }

    /**
     * Compares ASCII letters without case and all other characters exactly. A null first argument
     * throws because length is read before the identity check. For differing characters, (c |
     * 0x20) − 'a' is 0 to 25 only for letters. Example: 'Q' and 'q' both give 16 and match, while
     * '@' gives 0xFFFF and fails.
     */
    public static boolean equalsIgnoreCase(String first, String second) {
        int length = first.length();
        if (first == second) {
            return true;
        }
        if (length != second.length()) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            char c1 = first.charAt(i);
            char c2 = second.charAt(i);
            if (c1 != c2) {
                char alphaIndex = (char) ((c1 | 0x20) - 97);
                if (alphaIndex >= '\u001a' || alphaIndex != (char) ((c2 | 0x20) - 97)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Equal when the other object is a Map with equal entry sets, which ignores the concrete map
     * types.
     */
    public static boolean mapEquals(Map map, Object object) {
        if (map == object) {
            return true;
        }
        if (object instanceof Map) {
            Map other = (Map) object;
            return map.entrySet().equals(other.entrySet());
        }
        return false;
    }

    /**
     * Binary GCD; both arguments go through util.IntMath.checkNonNegative first. For example,
     * gcd(12, 18): the factors of two are stripped to give 3 and 9. The loop replaces a with |a−b|
     * and b with the smaller value, reaching 3. The result is shifted back by the smaller twos
     * count (1), giving 6.
     */
    public static long gcd(long a, long b) {
        util.IntMath.checkNonNegative("a", a);
        util.IntMath.checkNonNegative("b", b);
        if (a == 0L) {
            return b;
        }
        if (b == 0L) {
            return a;
        }
        // 二进制 GCD（Stein 算法）
        int aTwos = Long.numberOfTrailingZeros(a);
        a >>= aTwos;
        int bTwos = Long.numberOfTrailingZeros(b);
        b >>= bTwos;
        while (a != b) {
            long delta = a - b;
            long minDeltaOrZero = delta >> 63 & delta;
            a = delta - minDeltaOrZero - minDeltaOrZero;
            b += minDeltaOrZero;
            // Both values are odd when the loop starts, and the difference of two odd numbers is
            // even. Shifting out the trailing zeros keeps a odd on every round.
            a >>= Long.numberOfTrailingZeros(a);
        }
        return a << Math.min(aTwos, bTwos);
    }

    public static crypto.KeyTemplate getKeyTemplate(String name) throws GeneralSecurityException {
        Map templates;
        // The map is read under the Registry class lock. An unknown name throws
        // GeneralSecurityException instead of returning null.
        synchronized (crypto.Registry.class) {
            templates = Collections.unmodifiableMap(crypto.Registry.keyTemplates);
        }
        crypto.KeyTemplate template = (crypto.KeyTemplate) templates.get(name);
        if (template == null) {
            throw new GeneralSecurityException("cannot find key template: ".concat(name));
        }
        return template;
    }

    public static ParsableBitArray normalizeDtsFrame(byte[] frame) {
        // A frame starting with one of four accepted values is wrapped as is, without copying. Any
        // other frame is copied before it is changed.
        byte firstByte = frame[0];
        if (firstByte != 127 && firstByte != 100 && firstByte != 64 && firstByte != 113) {
            byte[] normalized = Arrays.copyOf(frame, frame.length);
            byte syncByte = normalized[0];
            // 小端格式先两两交换字节
            if (syncByte == -2 || syncByte == -1 || syncByte == 37 || syncByte == -14 || syncByte == -24) {
                // Swaps neighbouring bytes. With an odd length the last byte stays in place.
                for (int i = 0; i < normalized.length - 1; i += 2) {
                    byte temp = normalized[i];
                    int next = i + 1;
                    normalized[i] = normalized[next];
                    normalized[next] = temp;
                }
            }
            ParsableBitArray bits = new ParsableBitArray(normalized, 0, 0);
            // The 14-bit repacking uses two cursors over the same array. source reads 16-bit words
            // and bits writes 14-bit values behind it. Writing never overtakes reading because
            // each word shrinks by two bits. Example: 8 words (16 bytes) pack into 112 bits, or 14
            // bytes.
            if (normalized[0] == 31) {
                // 14 位字格式：丢弃每 16 位中的高 2 位后紧密写回
                ParsableBitArray source = new ParsableBitArray(normalized, 0, 0);
                while (source.bitsLeft() >= 16) {
                    source.skipBits(2);
                    int value = source.readBits(14) & 0x3fff;
                    // Splits the 14-bit value into the bits that fit the current byte, whole
                    // middle bytes, and a last partial byte. Example: at bit offset 6, 2 bits fill
                    // this byte, 8 bits fill the next, and 4 bits go into the top of the one
                    // after.
                    int firstBits = Math.min(8 - bits.bitOffset, 14);
                    int bitOffset = bits.bitOffset;
                    int trailingBits = 8 - bitOffset - firstBits;
                    byte[] data = bits.data;
                    int byteOffset = bits.byteOffset;
                    // Clears only the target bits of the current byte and keeps the bits before
                    // and after them.
                    byte masked = data[byteOffset] = (byte) ((65280 >> bitOffset | (1 << trailingBits) - 1) & data[byteOffset]);
                    int remainingBits = 14 - firstBits;
                    data[byteOffset] = (byte) (masked | value >>> remainingBits << trailingBits);
                    int index = byteOffset + 1;
                    while (remainingBits > 8) {
                        remainingBits -= 8;
                        bits.data[index] = (byte) (value >>> remainingBits);
                        index++;
                    }
                    int shift = 8 - remainingBits;
                    // Writes the low remainingBits of the value into the top of the byte and keeps
                    // that byte's low bits.
                    bits.data[index] = (byte) ((value & (1 << remainingBits) - 1) << shift | (bits.data[index] &= (1 << shift) - 1));
                    bits.skipBits(14);
                    bits.assertValidOffset();
                }
            }
            // The returned array covers the whole normalized buffer, with the read position back
            // at the start.
            bits.reset(normalized, normalized.length);
            return bits;
        }
        return new ParsableBitArray(frame, 0, 0);
    }

    /**
     * Claims a reusable instance stored on a DispatchedContinuation, using compare-and-set so only
     * one caller takes it. A null state is replaced by the marker and yields a new instance. A
     * state that is neither an instance, the marker nor a Throwable is an error.
     */
    public static final coroutines.CancellableContinuation getCancellableContinuation(coroutines.Continuation delegate) {
        if (!(delegate instanceof coroutines.DispatchedContinuation)) {
            return new coroutines.CancellableContinuation(1, delegate);
        }
        coroutines.DispatchedContinuation dispatched = (coroutines.DispatchedContinuation) delegate;
        coroutines.CancellableContinuation claimed;
        while (true) {
            AtomicReferenceFieldUpdater updater = coroutines.DispatchedContinuation.REUSABLE_CANCELLABLE_CONTINUATION;
            Object state = updater.get(dispatched);
            // No cached instance: the field is marked claimed and claimed stays null, so a fresh
            // instance is built at the end.
            if (state == null) {
                updater.set(dispatched, coroutines.DispatchedContinuation.REUSABLE_CLAIMED);
                claimed = null;
                break;
            }
            if (state instanceof coroutines.CancellableContinuation) {
                coroutines.Symbol marker = coroutines.DispatchedContinuation.REUSABLE_CLAIMED;
                boolean swapped;
                while (true) {
                    // Retries the compare-and-set while the field still holds the same instance.
                    // If another thread changed it, the outer loop reads the new state again.
                    if (updater.compareAndSet(dispatched, state, marker)) {
                        swapped = true;
                        break;
                    }
                    if (updater.get(dispatched) != state) {
                        swapped = false;
                        break;
                    }
                }
                if (swapped) {
                    claimed = (coroutines.CancellableContinuation) state;
                    break;
                }
                continue;
            }
            // A claimed marker or a Throwable makes the outer loop spin until the field changes.
            // Any other state throws.
            if (state != coroutines.DispatchedContinuation.REUSABLE_CLAIMED && !(state instanceof Throwable)) {
                throw new IllegalStateException(("Inconsistent state " + state).toString());
            }
        }
        if (claimed != null) {
            AtomicReferenceFieldUpdater stateUpdater = coroutines.CancellableContinuation.STATE;
            Object state = stateUpdater.get(claimed);
            boolean reusable = true;
            // A claimed instance whose state is a CompletedContinuation with idempotentResume set is
            // not reused, and a fresh one is returned instead. Otherwise its two fields are reset
            // before reuse.
            if (state instanceof coroutines.CompletedContinuation && ((coroutines.CompletedContinuation) state).idempotentResume != null) {
                claimed.detachChild();
                reusable = false;
            } else {
                coroutines.CancellableContinuation.DECISION_AND_INDEX.set(claimed, 536870911);
                stateUpdater.set(claimed, coroutines.CancellableContinuation.ACTIVE);
            }
            if (reusable) {
                return claimed;
            }
        }
        return new coroutines.CancellableContinuation(2, delegate);
    }

    public static Map getVersionInfo(MainActivity activity) throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        Pair[] entries = new Pair[2];
        String versionName = packageInfo.versionName;
        String name = versionName == null ? "" : versionName;
        entries[0] = new Pair("version_name", name);
        // getLongVersionCode exists only from API 28 (P), so older devices read the int field.
        // Both are widened to Long so the map value has one type.
        Long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : (long) packageInfo.versionCode;
        entries[1] = new Pair("version_code", versionCode);
        return MapsKt.mapOf(entries);
    }

    public static final void handleCoroutineException(coroutines.CoroutineContext context, Throwable exception) {
        // Each platform handler is cast to AndroidExceptionPreHandler. If a handler throws, the
        // failure goes straight to the thread's uncaught handler: unchanged if it is the original
        // exception, otherwise wrapped with the original added as suppressed.
        for (coroutines.CoroutineExceptionHandler handler : coroutines.ExceptionHandlers.PLATFORM) {
            try {
                ((coroutines.AndroidExceptionPreHandler) handler).handleException(context, exception);
            } catch (Throwable handlerError) {
                Throwable reported;
                if (exception == handlerError) {
                    reported = exception;
                } else {
                    reported = new RuntimeException("Exception while trying to handle coroutine exception", handlerError);
                    kotlin.ExceptionsKt.addSuppressed(reported, exception);
                }
                Thread thread = Thread.currentThread();
                thread.getUncaughtExceptionHandler().uncaughtException(thread, reported);
            }
        }
        try {
            // The context is attached as a suppressed diagnostic before the exception is passed
            // on. The exception then always reaches the current thread's uncaught handler, which
            // falls back to the thread group when none is set.
            kotlin.ExceptionsKt.addSuppressed(exception, new coroutines.DiagnosticCoroutineContextException(context));
        } catch (Throwable ignored) {}
        Thread thread = Thread.currentThread();
        thread.getUncaughtExceptionHandler().uncaughtException(thread, exception);
    }

    /**
     * XORs the high and low 32-bit halves. Example: 0x1_00000001 gives 0x1_00000000 after the XOR,
     * which truncates to 0.
     */
    public static int hashLong(long value) {
        return (int) (value ^ value >>> 32);
    }

    /**
     * The authority must match a FileProvider declared as the package name plus ".fileprovider".
     * The flags grant read access to the URI and start a new task.
     */
    public static void installApk(MainActivity activity, String apkPath) {
        File file = new File(apkPath);
        // Checked first so a missing file gives a clear IllegalArgumentException before
        // FileProvider is asked for a URI.
        if (!file.exists()) {
            throw new IllegalArgumentException("APK 文件不存在");
        }
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * The wrapped continuation is computed once and cached in impl.intercepted, so later calls
     * return the same object.
     */
    public static final coroutines.Continuation intercepted(coroutines.Continuation continuation) {
        checkParameterIsNotNull(continuation, "<this>");
        coroutines.ContinuationImpl impl;
        if (continuation instanceof coroutines.ContinuationImpl) {
            impl = (coroutines.ContinuationImpl) continuation;
        } else {
            impl = null;
        }
        // A continuation that is not a ContinuationImpl is returned unchanged and nothing is
        // cached.
        if (impl != null) {
            continuation = impl.intercepted;
            if (continuation == null) {
                coroutines.CoroutineContext context = impl.context;
                checkNotNull(context);
                ContinuationInterceptor interceptor = (ContinuationInterceptor) context.get(ContinuationInterceptor.KEY);
                if (interceptor != null) {
                    // Any interceptor found under this key is cast to CoroutineDispatcher.
                    coroutines.CoroutineDispatcher dispatcher = (coroutines.CoroutineDispatcher) interceptor;
                    continuation = new coroutines.DispatchedContinuation(dispatcher, impl);
                } else {
                    continuation = impl;
                }
                impl.intercepted = continuation;
            }
        }
        return continuation;
    }

    /**
     * True only on API level 34 and only for a NoSuchMethodError whose message names the
     * constructor of NotProvisionedException. Any other error or API level gives false.
     */
    public static boolean isNotProvisionedInitError(Throwable error) {
        return Platform.sdkLevel == Build.VERSION_CODES.UPSIDE_DOWN_CAKE && error instanceof NoSuchMethodError && error.getMessage() != null
                && error.getMessage().contains("Landroid/media/NotProvisionedException;.<init>(");
    }

    /**
     * from is inclusive and to is exclusive. If to < from, creating the array throws
     * NegativeArraySizeException.
     */
    public static byte[] copyRange(int from, int to, byte[] source) {
        int length = to - from;
        byte[] copy = new byte[length];
        System.arraycopy(source, from, copy, 0, length);
        return copy;
    }

    public static boolean isResourceBusyInitError(Throwable error) {
        return Platform.sdkLevel == Build.VERSION_CODES.UPSIDE_DOWN_CAKE && error instanceof NoSuchMethodError && error.getMessage() != null
                && error.getMessage().contains("Landroid/media/ResourceBusyException;.<init>(");
    }

    /**
     * A null name gives an empty string. Otherwise it returns the trimmed spelling of the first
     * candidate equal to the name after trimming and default-locale lowercasing, or the original
     * untrimmed name when none matches. Example: " ai " with ["AI "] gives "AI". Null candidates
     * are skipped.
     */
    public static String findMatchingName(String name, List candidates) {
        if (name == null) {
            return "";
        }
        String normalized = name.trim().toLowerCase();
        for (String candidate : (List<String>) candidates) {
            if (candidate == null) {
                continue;
            }
            String trimmed = candidate.trim();
            if (trimmed.toLowerCase().equals(normalized)) {
                return trimmed;
            }
        }
        return name;
    }

    /**
     * Fills each %s in the template with the next argument, in order. Example: ("%s=%s", "a")
     * gives "a=%s", and ("x %s", 1, 2) gives "x 1 [2]".
     */
    public static String lenientFormat(String template, Object... args) {
        int argIndex = 0;
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg == null) {
                arg = "null";
            } else {
                // A toString that throws is logged and replaced by a marker naming the class,
                // identity hash and exception type, so formatting never fails.
                try {
                    arg = arg.toString();
                } catch (Exception e) {
                    String objectToString = arg.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(arg));
                    Logger.getLogger("com.google.common.base.Strings")
                            .log(Level.WARNING, "Exception during lenientFormat for " + objectToString, e);
                    arg = "<" + objectToString + " threw " + e.getClass().getName() + ">";
                }
            }
            // The caller's args array is overwritten with the string forms.
            args[i] = arg;
        }
        StringBuilder builder = new StringBuilder(args.length * 16 + template.length());
        int templateStart = 0;
        for (; argIndex < args.length; argIndex++) {
            int placeholderStart = template.indexOf("%s", templateStart);
            if (placeholderStart == -1) {
                break;
            }
            builder.append(template, templateStart, placeholderStart);
            builder.append(args[argIndex]);
            templateStart = placeholderStart + 2;
        }
        builder.append(template, templateStart, template.length());
        // 多余的参数以方括号列在末尾
        if (argIndex < args.length) {
            builder.append(" [");
            builder.append(args[argIndex]);
            for (int i = argIndex + 1; i < args.length; i++) {
                builder.append(", ");
                builder.append(args[i]);
            }
            builder.append(']');
        }
        return builder.toString();
    }

    /**
     * The first three attempts always proceed, and so does any attempt with no recorded time
     * (lastTime ≤ 0). After that, 12000 units must pass. Example: attempts 5, last 1000, now 12999
     * gives 11999, so false.
     */
    public static boolean shouldProceed(int attempts, long lastTime, long now) {
        if (attempts < 3) {
            return true;
        }
        if (lastTime <= 0L) {
            return true;
        }
        return now - lastTime >= 12000L;
    }

    /**
     * Returns an immutable one-element list. A null element is allowed in it.
     */
    public static final List singletonList(Object element) {
        List list = Collections.singletonList(element);
        checkExpressionValueIsNotNull(list, "singletonList(...)");
        return list;
    }

    /**
     * A null name counts as default. Chip type 20 compares against its own default and every other
     * type against the shared one. The comparison ignores case, so the exact equals only
     * short-cuts the common case.
     */
    public static boolean isDefaultName(int chipType, String name) {
        if (name == null) {
            return true;
        }
        String defaultName;
        if (chipType == 20) {
            defaultName = "LORRALIA_";
        } else {
            defaultName = "AI_Mic";
        }
        return name.equals(defaultName) || name.equalsIgnoreCase(defaultName);
    }

    /**
     * An empty call returns the shared EmptyList. Otherwise the result is a fixed-size list backed
     * by the given array, so changes to the array show through.
     */
    public static final List asList(Object... elements) {
        List list;
        if (elements.length > 0) {
            list = Arrays.asList(elements);
            checkExpressionValueIsNotNull(list, "asList(...)");
        } else {
            list = EmptyList.INSTANCE;
        }
        return list;
    }

    /**
     * forced wins on its own. Otherwise all three must hold: allowed, a step that is not null,
     * NONE or MAC_GUESS, and fewer than two attempts, because && binds tighter than ||.
     */
    public static boolean shouldAttempt(boolean forced, boolean allowed, int attempts, DiscoveryStep step) {
        boolean hasUsableStep = step != null && step != DiscoveryStep.NONE && step != DiscoveryStep.MAC_GUESS;
        return forced || allowed && hasUsableStep && attempts < 2;
    }

    public static final coroutines.CoroutineContext newCoroutineContext(coroutines.CoroutineScope scope, coroutines.CoroutineContext context) {
        coroutines.CoroutineContext scopeContext = scope.getCoroutineContext();
        Boolean initial = Boolean.FALSE;
        coroutines.ContextFold hasCopyable = coroutines.ContextFold.HAS_COPYABLE;
        // Both contexts are folded once to find copyable elements. When neither has any, the slow
        // merge below is skipped and the contexts are simply added.
        boolean scopeHasCopyable = (Boolean) scopeContext.fold(initial, hasCopyable);
        boolean contextHasCopyable = (Boolean) context.fold(initial, hasCopyable);
        if (scopeHasCopyable || contextHasCopyable) {
            kotlin.jvm.internal.Ref.ObjectRef leftover = new kotlin.jvm.internal.Ref.ObjectRef();
            leftover.element = context;
            coroutines.ContextElement empty = coroutines.ContextElement.EMPTY;
            // Scope elements are folded through ChildContextFold while leftover holds the new
            // context, so the fold can remove from leftover what it has already merged.
            scopeContext = (coroutines.CoroutineContext) scopeContext.fold(empty, new coroutines.ChildContextFold(1, leftover, true));
            if (contextHasCopyable) {
                leftover.element = ((coroutines.CoroutineContext) leftover.element).fold(empty, coroutines.ContextFold.PLUS_COPY_FOR_CHILD);
            }
            context = (coroutines.CoroutineContext) leftover.element;
        }
        coroutines.CoroutineContext combined = scopeContext.plus(context);
        coroutines.DefaultDispatcher defaultDispatcher = Dispatchers.DEFAULT;
        // The default dispatcher is added only when the combined context is not that dispatcher
        // itself and lacks an element for ContinuationInterceptor.KEY.
        return combined != defaultDispatcher && combined.get(ContinuationInterceptor.KEY) == null ? combined.plus(defaultDispatcher) : combined;
    }

    /**
     * Four bytes: a fixed three-byte prefix and the low 8 bits of the command, so 0x1FF is sent as
     * 0xFF.
     */
    public static byte[] buildCommand(int command) {
        return new byte[]{85, -86, 1, (byte) (command & 0xff)};
    }

    /**
     * Reads the atom size and type. Only the expected type is parsed: 8 more header bytes are
     * skipped and atomSize − 16 bytes are read as the text. Example: an atom size of 26 leaves a
     * 10-character field. The same text becomes description and value, with language "und".
     */
    public static metadata.CommentFrame parseCommentAttribute(int type, ParsableByteArray data) {
        int atomSize = data.readInt();
        if (data.readInt() == 1684108385) {
            data.skipBytes(8);
            atomSize -= 16;
            String value = data.readNullTerminatedString(atomSize);
            return new metadata.CommentFrame("und", value, value);
        }
        util.Logger.warn("MetadataUtil", "Failed to parse comment attribute: " + extract.Atom.getAtomTypeString(type));
        return null;
    }

    /**
     * Same layout as buildCommand plus one value byte, keeping only the low 8 bits of each
     * argument.
     */
    public static byte[] buildCommandWithValue(int command, int value) {
        return new byte[]{85, -86, 1, (byte) (command & 0xff), (byte) (value & 0xff)};
    }

    /**
     * The low 24 bits of the flag word choose the image type: 13 is JPEG, 14 is PNG, and anything
     * else is logged and returns null. The picture is the rest of the atom after its 16 header
     * bytes, so an atom size of 1040 gives 1024 image bytes.
     */
    public static metadata.ApicFrame parseCoverArt(ParsableByteArray data) {
        int atomSize = data.readInt();
        String message;
        if (data.readInt() == 1684108385) {
            int flags = data.readInt() & 0xffffff;
            String mimeType;
            if (flags == 13) {
                mimeType = "image/jpeg";
            } else if (flags == 14) {
                mimeType = "image/png";
            } else {
                mimeType = null;
            }
            if (mimeType != null) {
                data.skipBytes(4);
                atomSize -= 16;
                byte[] pictureData = new byte[atomSize];
                data.readBytes(0, atomSize, pictureData);
                return new metadata.ApicFrame(mimeType, null, 3, pictureData);
            }
            message = "Unrecognized cover art flags: " + flags;
        } else {
            message = "Failed to parse cover art attribute";
        }
        util.Logger.warn("MetadataUtil", message);
        return null;
    }

    // 包格式：0x5B12 包头、命令、保留字节、负载长度、负载、0x125B 包尾（小端）
    public static byte[] buildPacket(int command, byte[] payload) {
        // A null payload becomes an 8-byte packet with length 0. Otherwise the packet is payload +
        // 8 bytes, for example 49 bytes for a 41-byte payload.
        if (payload == null) {
            payload = new byte[0];
        }
        ByteBuffer buffer = ByteBuffer.allocate(payload.length + 8).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short) 23314);
        buffer.put((byte) (command & 0xff));
        buffer.put((byte) 0);
        buffer.putShort((short) (payload.length & 0xffff));
        buffer.put(payload);
        buffer.putShort((short) 4699);
        return buffer.array();
    }

    /**
     * Returns the value as an unsigned integer of 1, 2, 3 or 4 bytes, chosen by the atom size
     * minus its 16 header bytes. Example: an atom size of 18 reads a 2-byte value. A 4-byte value
     * is accepted only when its top bit is clear, so the result stays non-negative. Any other case
     * logs and returns -1.
     */
    public static int parseIntegerValue(ParsableByteArray data) {
        int atomSize = data.readInt();
        if (data.readInt() == 1684108385) {
            data.skipBytes(8);
            atomSize -= 16;
            if (atomSize == 1) {
                return data.readUnsignedByte();
            }
            if (atomSize == 2) {
                return data.readUnsignedShort();
            }
            if (atomSize == 3) {
                return data.readUnsignedInt24();
            }
            if (atomSize == 4 && (data.data[data.position] & 0xff & 0x80) == 0) {
                return data.readUnsignedIntToInt();
            }
        }
        util.Logger.warn("MetadataUtil", "Failed to parse data atom to int");
        return -1;
    }

    /**
     * The name is UTF-8 encoded, cut or zero-padded to 32 bytes, and can be cut inside a
     * multi-byte character. The 40-byte body is the name, a zero int and the value, little-endian.
     * A leading 1 makes a 41-byte payload, which becomes a 49-byte packet with command 32.
     */
    public static byte[] buildNamePacket(String name, int value) {
        byte[] nameBytes = new byte[32];
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, nameBytes, 0, Math.min(bytes.length, 32));
        ByteBuffer body = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
        body.put(nameBytes);
        body.putInt(0);
        body.putInt(value);
        ByteBuffer payload = ByteBuffer.allocate(41);
        payload.put((byte) 1);
        payload.put(body.array());
        return buildPacket(32, payload.array());
    }

    public static metadata.Id3Frame parseIntegerAttribute(int type, String id, ParsableByteArray data, boolean isTextInformationFrame,
            boolean isBoolean) {
        // A parse failure gives -1. The boolean clamp keeps it at -1, so the failure still reaches
        // the warning below, while any positive value becomes 1.
        int value = parseIntegerValue(data);
        if (isBoolean) {
            value = Math.min(1, value);
        }
        if (value >= 0) {
            return isTextInformationFrame ? new metadata.TextInformationFrame(id, null, ImmutableList.of(Integer.toString(value)))
                    : new metadata.CommentFrame("und", id, Integer.toString(value));
        }
        util.Logger.warn("MetadataUtil", "Failed to parse uint8 attribute: " + extract.Atom.getAtomTypeString(type));
        return null;
    }

    /**
     * Keeps only ASCII 0–9. Other Unicode digits are dropped.
     */
    public static String digitsOnly(String text) {
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * The first event after the document start must be an x:xmpmeta start tag, or the method
     * throws. It then scans until the matching end tag. A description whose flag is missing or not
     * 1 returns null at once. Non-numeric flag, timestamp or offset values throw
     * NumberFormatException. Each description or directory replaces the items found so far, so the
     * last one wins.
     */
    public static MotionPhotoDescription parseXmp(String xmpString) throws IOException, XmlPullParserException {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(xmpString));
        parser.next();
        if (!XmlPullParserUtil.isStartTag(parser, "x:xmpmeta")) {
            throw ParserException.createForMalformedContainer("Couldn't find xmp metadata", null);
        }
        collect.RegularImmutableList items = collect.RegularImmutableList.EMPTY;
        long presentationTimestampUs = -9223372036854775807L;
        do {
            parser.next();
            if (XmlPullParserUtil.isStartTag(parser, "rdf:Description")) {
                String[] flagNames = MOTION_PHOTO_FLAG_NAMES;
                boolean isMotionPhoto = false;
                for (int i = 0; i < 4; i++) {
                    String value = XmlPullParserUtil.getAttributeValue(parser, flagNames[i]);
                    if (value != null) {
                        isMotionPhoto = Integer.parseInt(value) == 1;
                        break;
                    }
                }
                if (!isMotionPhoto) {
                    return null;
                }
                String[] timestampNames = PRESENTATION_TIMESTAMP_NAMES;
                long timestamp = -9223372036854775807L;
                for (int i = 0; i < 4; i++) {
                    String value = XmlPullParserUtil.getAttributeValue(parser, timestampNames[i]);
                    if (value != null) {
                        long parsed = Long.parseLong(value);
                        timestamp = parsed != -1L ? parsed : -9223372036854775807L;
                        break;
                    }
                }
                String[] offsetNames = MICRO_VIDEO_OFFSET_NAMES;
                int offsetIndex = 0;
                while (true) {
                    if (offsetIndex >= 2) {
                        items = collect.RegularImmutableList.EMPTY;
                        break;
                    }
                    String value = XmlPullParserUtil.getAttributeValue(parser, offsetNames[offsetIndex]);
                    if (value != null) {
                        long offset = Long.parseLong(value);
                        // A micro-video offset describes the file as a JPEG at 0 followed by an
                        // MP4 at that offset.
                        items = ImmutableList.of(new extract.ContainerItem("image/jpeg", 0L, 0L), new extract.ContainerItem("video/mp4", offset, 0L));
                        break;
                    }
                    offsetIndex++;
                }
                presentationTimestampUs = timestamp;
            } else {
                String containerNamespace;
                String itemNamespace;
                if (XmlPullParserUtil.isStartTag(parser, "Container:Directory")) {
                    containerNamespace = "Container";
                    itemNamespace = "Item";
                } else {
                    if (!XmlPullParserUtil.isStartTag(parser, "GContainer:Directory")) {
                        continue;
                    }
                    containerNamespace = "GContainer";
                    itemNamespace = "GContainerItem";
                }
                items = parseDirectory(parser, containerNamespace, itemNamespace);
            }
        } while (!XmlPullParserUtil.isEndTag(parser, "x:xmpmeta"));
        // No items means no usable video, so null is returned even when the flag was set.
        if (items.isEmpty()) {
            return null;
        }
        return new MotionPhotoDescription(presentationTimestampUs, items);
    }

    /**
     * A total of zero or less means the size is unknown, which never counts as complete.
     */
    public static boolean isComplete(long received, long total) {
        if (total <= 0L) {
            return false;
        }
        return received >= total;
    }

    /**
     * Collects each item until the directory end tag. An item missing mime or semantic makes the
     * whole directory empty. A missing length or padding becomes 0. The array grows through
     * expandedCapacity and is wrapped without further copying.
     */
    public static collect.RegularImmutableList parseDirectory(XmlPullParser parser, String containerNamespace, String itemNamespace)
            throws IOException, XmlPullParserException {
        checkNonnegative(4, "initialCapacity");
        Object[] items = new Object[4];
        String itemTag = containerNamespace.concat(":Item");
        String directoryTag = containerNamespace.concat(":Directory");
        int count = 0;
        do {
            parser.next();
            if (XmlPullParserUtil.isStartTag(parser, itemTag)) {
                String mimeName = itemNamespace.concat(":Mime");
                String semanticName = itemNamespace.concat(":Semantic");
                String lengthName = itemNamespace.concat(":Length");
                String paddingName = itemNamespace.concat(":Padding");
                String mime = XmlPullParserUtil.getAttributeValue(parser, mimeName);
                String semantic = XmlPullParserUtil.getAttributeValue(parser, semanticName);
                String length = XmlPullParserUtil.getAttributeValue(parser, lengthName);
                String padding = XmlPullParserUtil.getAttributeValue(parser, paddingName);
                if (mime == null || semantic == null) {
                    return collect.RegularImmutableList.EMPTY;
                }
                extract.ContainerItem item = new extract.ContainerItem(mime, length != null ? Long.parseLong(length) : 0L,
                        padding != null ? Long.parseLong(padding) : 0L);
                int newCount = count + 1;
                if (items.length < newCount) {
                    items = Arrays.copyOf(items, ImmutableList.expandedCapacity(items.length, newCount));
                }
                items[count] = item;
                count = newCount;
            }
        } while (!XmlPullParserUtil.isEndTag(parser, directoryTag));
        return ImmutableList.asImmutableList(count, items);
    }

    // 先比较原串，再比较数字部分（足够长时只比前 14 位）
    public static boolean isSameIdentifier(String first, String second) {
        // Example: "AB-12345678901234-X" and "12345678901234567" both have at least 14 digits and
        // share the first 14, so they match. Shorter digit strings must be equal and non-empty, so
        // "abc" and "xyz" do not match.
        if (first != null && second != null) {
            if (first.equals(second)) {
                return true;
            }
            String firstDigits = digitsOnly(first);
            String secondDigits = digitsOnly(second);
            if (secondDigits.length() >= 14 && firstDigits.length() >= 14) {
                return firstDigits.substring(0, 14).equals(secondDigits.substring(0, 14));
            }
            return !secondDigits.isEmpty() && secondDigits.equals(firstDigits);
        }
        return false;
    }

    /**
     * Same data-atom layout as parseCommentAttribute: the text is atomSize − 16 bytes after the
     * header.
     */
    public static metadata.TextInformationFrame parseTextAttribute(int type, ParsableByteArray data, String id) {
        int atomSize = data.readInt();
        if (data.readInt() == 1684108385) {
            data.skipBytes(8);
            atomSize -= 16;
            String value = data.readNullTerminatedString(atomSize);
            return new metadata.TextInformationFrame(id, null, ImmutableList.of(value));
        }
        util.Logger.warn("MetadataUtil", "Failed to parse text attribute: " + extract.Atom.getAtomTypeString(type));
        return null;
    }

    /**
     * A transform's result is cast to CharSequence. A Character is appended as one char, any other
     * non-text object through String.valueOf, and null appends "null".
     */
    public static final void appendElement(StringBuilder builder, Object element, Function1 transform) throws IOException {
        CharSequence text;
        if (transform != null) {
            element = transform.invoke(element);
            text = (CharSequence) element;
        } else if (element != null && !(element instanceof CharSequence)) {
            if (element instanceof Character) {
                builder.append(((Character) element).charValue());
                return;
            }
            text = String.valueOf(element);
        } else {
            text = (CharSequence) element;
        }
        builder.append(text);
    }

    /**
     * Counts up to three leading 1 bits, then reads a field whose width comes from lengths. The
     * offset adds the ranges of all shorter widths. Example with {5, 8, 10, 12}: "0" reads 5 bits,
     * "10" reads 8 bits plus 32, and "111" reads 12 bits plus 1312. After three 1s no stop bit is
     * read.
     */
    public static int readPrefixedBits(ParsableBitArray bits, int[] lengths) {
        int prefixLength = 0;
        for (int i = 0; i < 3 && bits.readBit(); i++) {
            prefixLength++;
        }
        int offset = 0;
        for (int i = 0; i < prefixLength; i++) {
            offset += 1 << lengths[i];
        }
        return bits.readBits(lengths[prefixLength]) + offset;
    }

    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * Splits each comment at its first '=' only, so values may contain '='. A picture entry is
     * Base64-decoded into a picture frame, and any runtime failure there is logged and skipped. No
     * parsed entries gives null.
     */
    public static Metadata parseVorbisComments(List comments) {
        ArrayList entries = new ArrayList<>();
        for (int i = 0; i < comments.size(); i++) {
            String comment = (String) comments.get(i);
            String[] keyAndValue = comment.split("=", 2);
            if (keyAndValue.length != 2) {
                util.Logger.warn("VorbisUtil", "Failed to parse Vorbis comment: ".concat(comment));
            } else if (keyAndValue[0].equals("METADATA_BLOCK_PICTURE")) {
                try {
                    byte[] decoded = Base64.decode(keyAndValue[1], Base64.DEFAULT);
                    entries.add(metadata.PictureFrame.fromPictureBlock(new ParsableByteArray(decoded)));
                } catch (RuntimeException e) {
                    util.Logger.error("VorbisUtil", "Failed to parse vorbis picture", e);
                }
            } else {
                entries.add(new metadata.VorbisComment(keyAndValue[0], keyAndValue[1]));
            }
        }
        return entries.isEmpty() ? null : new Metadata(entries);
    }

    // 首字节为条目数，每条 42 字节，名称从条目第 11 字节开始，以 0 结尾
    public static ArrayList parseNames(byte[] data) {
        // The records follow the count byte, so record i covers bytes i × 42 + 1 to i × 42 + 42,
        // and recordEnd is the exclusive bound. Example: a count of 2 needs at least 85 bytes. A
        // cut-off record stops parsing, and empty names are skipped, so the list can be shorter
        // than the count.
        ArrayList<String> names = new ArrayList<>();
        if (data.length >= 1) {
            int count = data[0] & 0xff;
            for (int i = 0; i < count; i++) {
                int recordStart = i * 42;
                int recordEnd = recordStart + 43;
                if (recordEnd > data.length) {
                    return names;
                }
                int nameStart = recordStart + 11;
                int nameEnd;
                for (nameEnd = nameStart; nameEnd < recordEnd && data[nameEnd] != 0; nameEnd++) {}
                if (nameEnd > nameStart) {
                    names.add(new String(data, nameStart, nameEnd - nameStart, StandardCharsets.UTF_8));
                }
            }
            return names;
        }
        return names;
    }

    /**
     * An EMPTY context leaves element unchanged. Otherwise context is folded onto element with the
     * PLUS operation.
     */
    public static coroutines.CoroutineContext foldContext(coroutines.CoroutineContext element, coroutines.CoroutineContext context) {
        checkParameterIsNotNull(context, "context");
        return context != coroutines.ContextElement.EMPTY ? (coroutines.CoroutineContext) context.fold(element, coroutines.ContextFold.PLUS) : element;
    }

    /**
     * A name that is blank after trimming never matches. Comparison uses trimmed, default-locale
     * lowercase forms, and null candidates are skipped.
     */
    public static boolean containsIgnoreCase(List names, String name) {
        if (name == null) {
            return false;
        }
        String normalized = name.trim().toLowerCase();
        if (!normalized.isEmpty() && names != null) {
            for (String candidate : (List<String>) names) {
                if (candidate != null && candidate.trim().toLowerCase().equals(normalized)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads an escape-coded value: when a field is all ones, the next field is added. Example with
     * (5, 8, 16): 31 then 10 gives 41, and 31 then 255 adds a 16-bit field to 286. Running out of
     * bits at any step gives -1. The checks first reject widths over 31 and maximum sums that
     * overflow an int.
     */
    public static int readExtendedValue(ParsableBitArray bits, int firstBits, int secondBits, int thirdBits) {
        Require.argument(Math.max(Math.max(firstBits, secondBits), thirdBits) <= 31);
        int firstMax = (1 << firstBits) - 1;
        int secondMax = (1 << secondBits) - 1;
        util.IntMath.checkedAdd(util.IntMath.checkedAdd(firstMax, secondMax), 1 << thirdBits);
        if (bits.bitsLeft() < firstBits) {
            return -1;
        }
        int value = bits.readBits(firstBits);
        if (value == firstMax) {
            if (bits.bitsLeft() < secondBits) {
                return -1;
            }
            int extra = bits.readBits(secondBits);
            value += extra;
            if (extra == secondMax) {
                if (bits.bitsLeft() < thirdBits) {
                    return -1;
                }
                value += bits.readBits(thirdBits);
            }
        }
        return value;
    }

    /**
     * Files over 1 MiB need 99.5 percent, others 98 percent. Example: a total of 2000000 needs
     * 1990000, and a total of 1000 needs 980.
     */
    public static boolean isNearlyComplete(long received, long total) {
        if (total <= 0L) {
            return false;
        }
        return received >= total * (total > 1048576L ? 0.995 : 0.98);
    }

    /**
     * Reads the 4-byte packet header and returns the unset sentinel when bit 0x800000 is set, the
     * 13-bit field under 0x1fff00 is a different pid, or bit 0x20 is clear. A PCR is read only
     * when the next length byte is at least 7, seven more bytes remain, and the flag byte has 0x10
     * set.
     */
    public static long readPcr(int position, int pid, ParsableByteArray packet) {
        packet.setPosition(position);
        if (packet.limit - packet.position < 5) {
            return -9223372036854775807L;
        }
        int header = packet.readInt();
        if ((0x800000 & header) != 0) {
            return -9223372036854775807L;
        }
        if ((0x1fff00 & header) >> 8 != pid) {
            return -9223372036854775807L;
        }
        if ((header & 0x20) == 0) {
            return -9223372036854775807L;
        }
        if (packet.readUnsignedByte() >= 7 && packet.limit - packet.position >= 7 && (packet.readUnsignedByte() & 0x10) == 16) {
            byte[] pcrBytes = new byte[6];
            packet.readBytes(0, 6, pcrBytes);
            // Takes the first 33 bits of the six bytes and drops the rest. Example: bytes 00 00 00
            // 01 80 give 2 | 1 = 3.
            return (pcrBytes[0] & 0xffL) << 25 | (pcrBytes[1] & 0xffL) << 17 | (pcrBytes[2] & 0xffL) << 9
                    | (pcrBytes[3] & 0xffL) << 1 | (pcrBytes[4] & 0xffL) >> 7;
        }
        return -9223372036854775807L;
    }

    /**
     * A 20-byte body: the current Unix time in seconds as a little-endian int, the bytes 2 and 0,
     * then 14 zero bytes. It is sent as command 1 in a 28-byte packet.
     */
    public static byte[] buildTimeSyncPacket() {
        ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt((int) (System.currentTimeMillis() / 1000L));
        buffer.put((byte) 2);
        buffer.put((byte) 0);
        buffer.put(new byte[14]);
        return buildPacket(1, buffer.array());
    }

    /**
     * Skips one byte, reads a 24-bit block length, and reads length / 18 points of 18 bytes each:
     * sample number, offset and two skipped bytes. Example: length 54 gives 3 points. A sample
     * number of -1 stops reading and trims both arrays. The cursor is then moved to the end of the
     * block either way.
     */
    public static SeekTable parseSeekTable(ParsableByteArray data) {
        data.skipBytes(1);
        int length = data.readUnsignedInt24();
        long endPosition = (long) data.position + length;
        int pointCount = length / 18;
        long[] sampleNumbers = new long[pointCount];
        long[] offsets = new long[pointCount];
        for (int i = 0; i < pointCount; i++) {
            long sampleNumber = data.readLong();
            if (sampleNumber == -1L) {
                sampleNumbers = Arrays.copyOf(sampleNumbers, i);
                offsets = Arrays.copyOf(offsets, i);
                break;
            }
            sampleNumbers[i] = sampleNumber;
            offsets[i] = data.readLong();
            data.skipBytes(2);
        }
        data.skipBytes((int) (endPosition - data.position));
        return new SeekTable(sampleNumbers, offsets, 9);
    }

    /**
     * Converts an expected entry count into a capacity that stays under a 0.75 load factor.
     * Example: 10 gives ceil(13.33) = 14, and 2 gives 3. Sizes of 2^30 or more are capped at
     * Integer.MAX_VALUE, and negative sizes throw.
     */
    public static int capacity(int expectedSize) {
        if (expectedSize < 3) {
            checkNonnegative(expectedSize, "expectedSize");
            return expectedSize + 1;
        }
        if (expectedSize < 1073741824) {
            return (int) Math.ceil(expectedSize / 0.75);
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Reads a vendor string and a counted list of comments, each with a little-endian length
     * prefix, then optionally checks the framing bit. The byte tally adds 7 header and 4 length
     * bytes to the vendor, 4 per count and comment length, and 1 at the end. Example: vendor "abc"
     * and one 5-character comment give 28.
     */
    public static VorbisCommentHeader readVorbisCommentHeader(ParsableByteArray headerData, boolean hasMetadataHeader, boolean hasFramingBit)
            throws ParserException {
        if (hasMetadataHeader) {
            verifyVorbisHeader(3, headerData, false);
        }
        String vendor = headerData.readString((int) headerData.readLittleEndianUnsignedInt());
        int vendorLength = vendor.length() + 11;
        long commentCount = headerData.readLittleEndianUnsignedInt();
        String[] comments = new String[(int) commentCount];
        int length = vendorLength + 4;
        for (int i = 0; i < commentCount; i++) {
            int commentLength = (int) headerData.readLittleEndianUnsignedInt();
            length += 4;
            length += (comments[i] = headerData.readString(commentLength)).length();
        }
        if (hasFramingBit && (headerData.readUnsignedByte() & 1) == 0) {
            throw ParserException.createForMalformedContainer("framing bit expected to be set", null);
        }
        length++;
        return new VorbisCommentHeader(vendor, comments, length);
    }

    /**
     * Throws a malformed-container ParserException carrying message when the condition is false.
     */
    public static void checkParserCondition(String message, boolean condition) throws ParserException {
        if (!condition) {
            throw ParserException.createForMalformedContainer(message, null);
        }
    }

    /**
     * With no style, a single id returns the shared global style object itself, and several ids
     * are chained into a new style. An empty id array returns null. A given style has the
     * referenced globals chained into it and is returned, so the caller's object is changed.
     */
    public static text.TtmlStyle resolveStyle(text.TtmlStyle style, String[] styleIds, Map globalStyles) {
        if (style == null) {
            if (styleIds == null) {
                return null;
            }
            if (styleIds.length == 1) {
                return (text.TtmlStyle) globalStyles.get(styleIds[0]);
            }
            if (styleIds.length > 1) {
                text.TtmlStyle chained = new text.TtmlStyle();
                for (String styleId : styleIds) {
                    chained.chain((text.TtmlStyle) globalStyles.get(styleId));
                }
                return chained;
            }
        } else {
            if (styleIds != null && styleIds.length == 1) {
                style.chain((text.TtmlStyle) globalStyles.get(styleIds[0]));
                return style;
            }
            if (styleIds != null && styleIds.length > 1) {
                for (String styleId : styleIds) {
                    style.chain((text.TtmlStyle) globalStyles.get(styleId));
                }
            }
        }
        return style;
    }

    /**
     * Throws StateCheckException with the given message when the condition is false.
     */
    public static void checkStateCondition(String message, boolean condition) throws StateCheckException {
        if (!condition) {
            throw new StateCheckException(message);
        }
    }

    /**
     * Zero is allowed; only negative values throw.
     */
    public static void checkNonnegative(int value, String name) {
        if (value < 0) {
            throw new IllegalArgumentException(name + " cannot be negative but was: " + value);
        }
    }

    // 去掉本类及其之上的栈帧
    public static void sanitizeStackTrace(String className, RuntimeException exception) {
        // Finds the last frame belonging to className and keeps only the frames after it. If none
        // belongs to it, lastIndex stays -1 and the full trace is kept.
        StackTraceElement[] stackTrace = exception.getStackTrace();
        int length = stackTrace.length;
        int lastIndex = -1;
        for (int i = 0; i < length; i++) {
            if (className.equals(stackTrace[i].getClassName())) {
                lastIndex = i;
            }
        }
        exception.setStackTrace(Arrays.copyOfRange(stackTrace, lastIndex + 1, length));
    }

    /**
     * The thrown exception's trace starts at the caller of this class.
     */
    public static void checkNotNull(Object value) {
        if (value == null) {
            NullPointerException exception = new NullPointerException();
            sanitizeStackTrace(OpusWavUtil.class.getName(), exception);
            throw exception;
        }
    }

    /**
     * Counts the leading zeros of a, ~a, b and ~b. Above 65 the product surely fits. Below 64 it
     * surely overflows and the limit is returned, which is Long.MAX_VALUE for equal signs and
     * Long.MIN_VALUE for opposite signs through wrap-around. Example: 2^32 × 2^32 gives 31 + 0 +
     * 31 + 0 = 62, so Long.MAX_VALUE. Values in between are checked by dividing back.
     */
    public static long saturatedMultiply(long a, long b) {
        int leadingZeros = Long.numberOfLeadingZeros(a) + Long.numberOfLeadingZeros(~a)
                + Long.numberOfLeadingZeros(b) + Long.numberOfLeadingZeros(~b);
        if (leadingZeros > 65) {
            return a * b;
        }
        long limit = ((a ^ b) >>> 63) + Long.MAX_VALUE;
        // Long.MIN_VALUE times a negative number overflows, but the division check below cannot
        // see it, so that case is caught here.
        if (leadingZeros < 64 | b == Long.MIN_VALUE & a < 0L) {
            return limit;
        }
        long result = a * b;
        if (a != 0L && result / a != b) {
            return limit;
        }
        return result;
    }

    /**
     * Like checkNotNull, but the exception carries the given message.
     */
    public static void checkNotNullWithMessage(Object value, String message) {
        if (value == null) {
            NullPointerException exception = new NullPointerException(message);
            sanitizeStackTrace(OpusWavUtil.class.getName(), exception);
            throw exception;
        }
    }

    /**
     * The message reads as the expression text followed by " must not be null".
     */
    public static void checkExpressionValueIsNotNull(Object value, String expression) {
        if (value == null) {
            NullPointerException exception = new NullPointerException(expression.concat(" must not be null"));
            sanitizeStackTrace(OpusWavUtil.class.getName(), exception);
            throw exception;
        }
    }

    /**
     * Consumes 13 bits plus an optional 5-bit field and an optional 6-bit field, each present when
     * its flag is set, so 13 to 24 bits in all.
     */
    public static void skipHeaderFlags(ParsableBitArray bits) {
        bits.skipBits(3);
        bits.skipBits(8);
        boolean firstFlag = bits.readBit();
        boolean secondFlag = bits.readBit();
        if (firstFlag) {
            bits.skipBits(5);
        }
        if (secondFlag) {
            bits.skipBits(6);
        }
    }

    /**
     * Goes down the current thread's stack to the first frame of this class, then past every
     * consecutive frame of it. The next frame is reported as the caller. Example: a null
     * completion in createCoroutine names the method that called createCoroutine, because
     * createCoroutine is also in this class.
     */
    public static void checkParameterIsNotNull(Object value, String paramName) {
        if (value == null) {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String className = OpusWavUtil.class.getName();
            int index;
            for (index = 0; !stackTrace[index].getClassName().equals(className); index++) {}
            for (; stackTrace[index].getClassName().equals(className); index++) {}
            StackTraceElement caller = stackTrace[index];
            String message = "Parameter specified as non-null is null: method " + caller.getClassName() + "."
                    + caller.getMethodName() + ", parameter " + paramName;
            NullPointerException exception = new NullPointerException(message);
            sanitizeStackTrace(OpusWavUtil.class.getName(), exception);
            throw exception;
        }
    }

    public static void skipChunkList(ParsableBitArray bits) {
        int mode = bits.readBits(2);
        int valueBits = 6;
        // Mode 0 has only a 6-bit field. Modes 1 to 3 start with a count of entries coded by
        // readExtendedValue plus one, and mode 3 reads nothing past that count.
        if (mode == 0) {
            bits.skipBits(6);
            return;
        }
        int typeBits = 5;
        // If the bits run out, readExtendedValue returns -1, so the count is 0 and no entries are
        // skipped.
        int count = readExtendedValue(bits, 5, 8, 16) + 1;
        if (mode == 1) {
            bits.skipBits(count * 7);
        } else if (mode == 2) {
            boolean extended = bits.readBit();
            int multiplier;
            // The extended flag picks the field widths: 7-bit type, 8-bit value and multiplier 1,
            // instead of 5, 6 and 5.
            if (extended) {
                multiplier = 1;
            } else {
                multiplier = 5;
            }
            if (extended) {
                typeBits = 7;
            }
            if (extended) {
                valueBits = 8;
            }
            for (int i = 0; i < count; i++) {
                int value;
                // A set flag bit means a 7-bit entry with value 0. Otherwise a 2-bit code, an
                // optional type field and a value field follow. Example: a non-extended value
                // field of 36 gives 36 × 5 = 180, which needs no extra bit.
                if (bits.readBit()) {
                    bits.skipBits(7);
                    value = 0;
                } else {
                    if (bits.readBits(2) == 3 && bits.readBits(typeBits) * multiplier != 0) {
                        bits.skipBit();
                    }
                    value = bits.readBits(valueBits) * multiplier;
                    if (value != 0 && value != 180) {
                        bits.skipBit();
                    }
                    bits.skipBit();
                }
                if (value != 0 && value != 180 && bits.readBit()) {
                    // Advancing i here means the next counted entry is not read from the stream.
                    i++;
                }
            }
        }
    }
}
