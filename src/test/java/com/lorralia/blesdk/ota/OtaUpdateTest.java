package com.lorralia.blesdk.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorralia.blesdk.LORRALIABleManager;

import firmware.FirmwareServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OtaUpdateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final LORRALIABleManager sdk = LORRALIABleManager.getInstance();
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        sdk.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void badFirmwareFailsBeforeAnyPacket() throws Exception {
        File image = tmp.newFile("fw-2.1.bin");
        Files.write(image.toPath(), new byte[3000]);
        try (FirmwareServer server = new FirmwareServer(image)) {
            sdk.startOta(OTARequest.fromFile(new File(tmp.getRoot(), "none.bin"), "AA"), recorder);
            assertEquals(Arrays.asList("FAILED FILE_NOT_FOUND", "failed FILE_NOT_FOUND"), finish());

            sdk.startOta(OTARequest.fromUrl(server.url() + ".old", "AA", null, "2.1"), recorder);
            assertEquals(Arrays.asList("DOWNLOADING NONE", "DOWNLOAD_FAILED DOWNLOAD_FAILED", "failed DOWNLOAD_FAILED"), finish());

            sdk.startOta(OTARequest.fromUrl(server.url(), "AA", "0123456789abcdef0123456789abcdef", "2.1"), recorder);
            List<String> seen = finish();
            String saved = new File(sdk.context.getFilesDir(), "ota/fw-2.1.bin").getAbsolutePath();
            assertEquals(Arrays.asList("DOWNLOADING NONE", "download 100 3000/3000", "downloaded " + saved,
                    "DOWNLOAD_SUCCESS NONE", "FAILED MD5_MISMATCH", "failed MD5_MISMATCH"), seen);
            assertEquals(3000, new File(saved).length());
        }
    }

    @Test
    public void stalledUpdateTimesOut() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + silent.getLocalPort() + "/fw.bin";
            sdk.startOta(OTARequest.fromUrl(url, "AA", null, "2.1"), recorder);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LORRALIABleManager.OTA_TIMEOUT_MS - 1));
            assertEquals(Arrays.asList("DOWNLOADING NONE"), recorder.events);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            assertEquals(Arrays.asList("DOWNLOADING NONE", "FAILED TIMEOUT", "failed TIMEOUT"), recorder.events);
        }
    }

    /** Runs the main looper until the update ends in success or failure; returns what the callback heard. */
    private List<String> finish() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!recorder.events.isEmpty() && recorder.events.get(recorder.events.size() - 1).matches("success|failed .*")) break;
        }
        List<String> seen = new ArrayList<>(recorder.events);
        recorder.events.clear();
        assertTrue(seen.toString(), !sdk.otaInProgress);
        return seen;
    }

    static final class Recorder implements OTACallback {
        final List<String> events = new ArrayList<>();

        @Override
        public void onDownloadProgress(int progress, long downloaded, long total) {
            events.add("download " + progress + " " + downloaded + "/" + total);
        }

        @Override
        public void onDownloadComplete(String filePath) {
            events.add("downloaded " + filePath);
        }

        @Override
        public void onTransferProgress(int progress) {
            events.add("progress " + progress);
        }

        @Override
        public void onStatusChanged(OTAResponse response) {
            events.add(response.getStatus() + " " + response.getErrorCode());
        }

        @Override
        public void onSuccess() {
            events.add("success");
        }

        @Override
        public void onFailed(OTAResponse.ErrorCode errorCode, String message) {
            events.add("failed " + errorCode);
        }
    }
}
