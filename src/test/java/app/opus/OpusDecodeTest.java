/*
 * Exercises the Opus-to-WAV path end to end. packets() encodes a synthetic 500 Hz tone with
 * concentus, frame() lays the packets out in one of three byte framings, and write() stores the
 * result in the per-test temporary folder. The file is then decoded either directly through
 * OpusWavUtil.decodeOpusToWav or through the app's MethodChannel via decodeCall. readWav checks
 * the WAV header field by field and returns the samples, and assertTone checks their pitch and
 * level. Refused inputs must return null or an error and leave no .wav file beside the input.
 */
package app.opus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.recordingcard.recording_card.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Recordings made here with concentus's encoder (80-byte CBR packets, 16 kHz mono). */
@RunWith(RobolectricTestRunner.class)
public class OpusDecodeTest {
    /**
     * Well below the 8 kHz limit that 16 kHz audio can carry; assertTone accepts a measured pitch
     * within 5 percent of it, so 475 to 525 Hz passes.
     */
    private static final int TONE_HZ = 500;

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so every write() and
     * the .wav written beside it start from an empty directory.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** count 20 ms packets of a 500 Hz tone (amplitude 0 gives silence). */
    private static List<byte[]> packets(int count, int amplitude) throws Exception {
        // VOIP mode at 16 kHz mono, CBR at 32 kbit/s, makes every 20 ms packet exactly 32000 *
        // 0.02 / 8 = 80 bytes. The assertion below, and the fixed 80-byte framing case, both
        // depend on this.
        OpusEncoder encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        encoder.setBitrate(32000);
        encoder.setUseVBR(false);
        List<byte[]> out = new ArrayList<>();
        // 320 samples is one 20 ms frame at 16 kHz. The same buffer is refilled for every frame.
        short[] pcm = new short[320];
        // 1275 bytes is the largest Opus packet, so encode never runs out of room.
        byte[] packet = new byte[1275];
        for (int f = 0; f < count; f++) {
            for (int i = 0; i < 320; i++) {
                // The phase uses the absolute sample index f * 320 + i, so the sine runs on across
                // frame boundaries without a jump. With amplitude 0 every sample is 0.
                pcm[i] = (short) (amplitude * Math.sin(2 * Math.PI * TONE_HZ * (f * 320 + i) / 16000.0));
            }
            int len = encoder.encode(pcm, 0, 320, packet, 0, packet.length);
            assertEquals(80, len);
            // Only len bytes are copied, because packet is overwritten by the next encode.
            out.add(java.util.Arrays.copyOf(packet, len));
        }
        return out;
    }

    /** framing 0: packets back to back; 1: each after a 5B 50 marker; 2: each after an 8-byte Telink header. */
    private static byte[] frame(List<byte[]> packets, int framing) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < packets.size(); i++) {
            byte[] p = packets.get(i);
            // Any framing value other than 1 or 2 writes the packets with no separator, exactly as
            // framing 0 does.
            if (framing == 1) {
                out.write(0x5B);
                out.write(0x50);
            } else if (framing == 2) {
                // The header holds the packet length, then the packet index, each as a
                // little-endian int. The first 80-byte packet therefore gets 50 00 00 00 00 00 00
                // 00.
                out.writeBytes(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(p.length).putInt(i).array());
            }
            out.writeBytes(p);
        }
        return out.toByteArray();
    }

    private String write(String name, byte[] data) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), data);
        return f.getPath();
    }

    /** Checks the 44-byte header of a 16 kHz mono 16-bit WAV and returns its samples. */
    private static short[] readWav(String path) throws Exception {
        // The header is taken to be exactly 44 bytes, and everything after it counts as sample
        // data. A file with no data bytes fails the next assertion.
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int dataSize = b.limit() - 44;
        assertTrue(dataSize > 0);
        byte[] tag = new byte[4];
        b.get(tag);
        assertEquals("RIFF", new String(tag));
        // The RIFF size covers everything after its own 8 bytes: 36 header bytes plus the data.
        // For example, 100 frames of 320 samples give 64000 data bytes and a RIFF size of 64036.
        assertEquals(36 + dataSize, b.getInt());
        b.get(tag);
        assertEquals("WAVE", new String(tag));
        b.get(tag);
        assertEquals("fmt ", new String(tag));
        // The fmt chunk must be: size 16, format 1 (PCM), one channel, 16000 Hz, byte rate 16000 *
        // 2 = 32000, block align 2, and 16 bits per sample.
        assertEquals(16, b.getInt());
        assertEquals(1, b.getShort());
        assertEquals(1, b.getShort());
        assertEquals(16000, b.getInt());
        assertEquals(32000, b.getInt());
        assertEquals(2, b.getShort());
        assertEquals(16, b.getShort());
        b.get(tag);
        assertEquals("data", new String(tag));
        assertEquals(dataSize, b.getInt());
        // Two bytes per sample. asShortBuffer starts at the current position, just past the
        // header, and keeps the little-endian order set on b.
        short[] samples = new short[dataSize / 2];
        b.asShortBuffer().get(samples);
        return samples;
    }

    /** The tone's frequency, from zero crossings after the codec's start-up, and its peak. */
    private static void assertTone(short[] samples, int expectedSamples) {
        assertEquals(expectedSamples, samples.length);
        int crossings = 0;
        int peak = 0;
        // The first 1600 samples (100 ms) are skipped, so the decoder's start-up transient is not
        // counted.
        for (int i = 1600; i < samples.length; i++) {
            if ((samples[i - 1] < 0) != (samples[i] < 0)) crossings++;
            peak = Math.max(peak, Math.abs(samples[i]));
        }
        // A sine crosses zero twice per cycle. With 32000 samples, 30400 remain, which last 1.9 s,
        // so 1900 crossings give 1900 / 2 / 1.9 = 500 Hz.
        double hz = crossings / 2.0 / ((samples.length - 1600) / 16000.0);
        assertEquals(TONE_HZ, hz, TONE_HZ * 0.05);
        // An input amplitude of 8000 must come back above 4000. Output at the right pitch but near
        // silence still fails here.
        assertTrue("peak " + peak, peak > 4000);
    }

    /** decodeOpus through the app's channel: its reply, the result map or "code: message". */
    private static Object decodeCall(String path) throws Exception {
        // Builds and starts the real MainActivity under Robolectric, so its Flutter engine and
        // channel handler are set up as in the app.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A one-element array, because the anonymous Result can only write to effectively final
        // locals. Null means no reply has arrived yet.
        Object[] reply = new Object[1];
        Map<String, Object> args = new HashMap<>();
        args.put("path", path);
        args.put("deviceType", 1);
        // The call is sent from the Flutter side of the engine's DartExecutor, so it reaches the
        // app's handler the way a call from Dart would.
        new MethodChannel(activity.getFlutterEngine().getDartExecutor().flutterSide, MainActivity.CHANNEL)
                .invokeMethod("decodeOpus", args, new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        // The success reply must arrive on the main looper thread, whatever thread
                        // did the decoding.
                        assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
                        reply[0] = result;
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        reply[0] = code + ": " + message;
                    }

                    @Override
                    public void notImplemented() {
                        reply[0] = "not implemented";
                    }
                });
        // Waits up to 20 s, idling Robolectric's main looper every 10 ms so that replies posted to
        // it actually run. On timeout the method returns null, which every caller's assertion
        // rejects.
        for (long end = System.nanoTime() + 20_000_000_000L; reply[0] == null && System.nanoTime() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reply[0];
    }

    @Test
    public void decodeCallRepliesOnTheMainThreadWithTheWav() throws Exception {
        // 100 packets at amplitude 8000 with framing 0, so 100 * 320 = 32000 samples are expected
        // back.
        String path = write("rec.opus", frame(packets(100, 8000), 0));
        Object reply = decodeCall(path);
        assertTrue(String.valueOf(reply), reply instanceof Map);
        String wavPath = (String) ((Map<?, ?>) reply).get("wavPath");
        // The WAV is written beside the input, at the input path plus ".wav".
        assertEquals(path + ".wav", wavPath);
        assertTone(readWav(wavPath), 100 * 320);
    }

    @Test
    public void eachDeviceFramingDecodesToAValidWav() throws Exception {
        List<byte[]> tone = packets(100, 8000);
        // device type, framing, the splitter expected to take it
        Object[][] cases = {
                {20, 0, "Fixed80B"},
                {0, 1, "5B50_Strict80"},
                {20, 2, "TelinkFramed"},
        };
        for (Object[] c : cases) {
            ShadowLog.clear();
            String path = write("rec" + c[0] + "_" + c[1] + ".opus", frame(tone, (int) c[1]));
            // Decodes directly, without the channel, using the table's device type and an output
            // rate of 16000.
            String wav = OpusWavUtil.decodeOpusToWav(path, (int) c[0], 16000);
            assertEquals(path + ".wav", wav);
            assertTone(readWav(wav), 100 * 320);
            // The decoder logs a line ending in splitter=<name> under the tag OpusDecodeService.
            // The ShadowLog.clear above keeps the previous case's line from matching this one.
            assertTrue(c[2].toString(), ShadowLog.getLogsForTag("OpusDecodeService").stream()
                    .anyMatch(l -> l.msg.endsWith("splitter=" + c[2])));
        }
    }

    @Test
    public void tooSmallNotOpusOrSilentIsRefusedWithoutAWav() throws Exception {
        // Erased flash: every packet would claim 63 frames, which no decoder takes.
        byte[] erased = new byte[8000];
        java.util.Arrays.fill(erased, (byte) 0xFF);
        // The first input is a single packet cut to 80 bytes, one 20 ms packet and nothing more.
        byte[][] inputs = {
                java.util.Arrays.copyOf(frame(packets(1, 8000), 0), 80),
                erased,
        };
        for (int i = 0; i < inputs.length; i++) {
            String path = write("bad" + i + ".opus", inputs[i]);
            // Refusal means a null return and no .wav left behind.
            assertNull("input " + i, OpusWavUtil.decodeOpusToWav(path, 1, 16000));
            assertFalse("input " + i, new File(path + ".wav").exists());
        }
        // A silent one sent through the app's channel is answered with decode_error.
        String silent = write("silent.opus", frame(packets(100, 0), 0));
        // Silence encodes normally but is not accepted as audio. The channel then replies with an
        // error whose code is decode_error and whose message names the input path.
        assertEquals("decode_error: no valid audio decoded from " + silent, decodeCall(silent));
        assertFalse(new File(silent + ".wav").exists());
    }
}
