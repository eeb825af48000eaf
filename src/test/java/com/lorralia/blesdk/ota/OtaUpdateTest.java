/*
 * Runs firmware updates end to end, both through the app's otaUpdate channel call and through
 * startOta with an OTACallback. The image comes from a file or a FirmwareServer URL and is
 * installed on a RecorderDevice. setUp resets the manager singleton, grants Bluetooth permissions,
 * installs the device and writes a seeded 3000-byte image along with its MD5 hex. Both paths
 * record events as strings in one list. finish drives the main looper in real time until an event
 * matches a pattern, then returns and clears the list, so each update's events are checked
 * separately.
 */
package com.lorralia.blesdk.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.lorralia.blesdk.BleJobsTest.call;
import static com.lorralia.blesdk.BleJobsTest.idle;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.lorralia.blesdk.BleJobsTest;
import com.lorralia.blesdk.LORRALIABleDevice;
import com.lorralia.blesdk.LORRALIABleManager;
import com.recordingcard.recording_card.MainActivity;

import device.RecorderDevice;

import firmware.FirmwareServer;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** OTA updates through the app's channel and the SDK's public call, against the device and firmware server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class OtaUpdateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Application app;
    LORRALIABleManager sdk;
    RecorderDevice device;
    /**
     * Its 3000-byte size is what shows up as "3000/3000" in the download event.
     */
    byte[] image = new byte[3000];
    File file;
    /**
     * Lowercase hex; the URL test sends it uppercased and the update still succeeds.
     */
    String md5;
    /** What the OTA callback, or the app's ota_* events, reported, in order. */
    final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Field instance = LORRALIABleManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        sdk = LORRALIABleManager.getInstance();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        device = RecorderDevice.install(app, tmp.newFolder("recordings"));
        new Random(3).nextBytes(image);
        file = tmp.newFile("fw-2.1.bin");
        Files.write(file.toPath(), image);
        // %032x pads with leading zeros, so a digest whose first bits are zero still gives 32 hex
        // digits.
        md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(image)));
    }

    @Test
    public void updateFromUrlThroughTheAppChannel() throws Exception {
        DartExecutor dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        // ota_status keeps only the status, and ota_progress keeps its progress.
        // ota_download_progress is kept only at 100, so the list does not depend on how many
        // download chunks arrive. Every other ota_ event keeps just its name.
        dart.flutterSide.setMessageHandler(MainActivity.EVENTS, (message, reply) -> {
            Map<?, ?> e = (Map<?, ?>) ((List<?>) message).get(0);
            Map<?, ?> data = (Map<?, ?>) e.get("data");
            String name = (String) e.get("event");
            if (name.equals("ota_status")) events.add(data.get("status").toString());
            else if (name.equals("ota_progress") || name.equals("ota_download_progress") && data.get("progress").equals(100)) events.add(name + " " + data.get("progress"));
            else if (name.startsWith("ota_") && !name.equals("ota_download_progress")) events.add(name);
        });
        dart.flutterSide.send(MainActivity.EVENTS, new MethodCall("listen", null), null);
        BleJobsTest.connect(dart, device);
        // A local file through the path argument: a missing one fails before any packet.
        assertEquals(List.of(true), call(dart, "otaUpdate", "path", new File(tmp.getRoot(), "none.bin").getPath()));
        // The missing file yields the FAILED status, then the ota_failed event.
        assertEquals(List.of("FAILED", "ota_failed"), finish("ota_failed"));
        List<String> seen;
        try (FirmwareServer server = new FirmwareServer(file)) {
            assertEquals(List.of(true), call(dart, "otaUpdate", "url", server.url(), "md5", md5.toUpperCase(), "version", "2.1"));
            seen = finish("ota_success|ota_failed");
        }
        assertEquals(List.of("DOWNLOADING", "ota_download_progress 100", "ota_download_complete", "DOWNLOAD_SUCCESS",
                "PREPARING", "TRANSFERRING", "ota_progress 7"), seen.subList(0, 7));
        assertEquals(List.of("ota_progress 100", "VERIFYING", "SUCCESS", "ota_success"), seen.subList(seen.size() - 4, seen.size()));
        assertArrayEquals(image, device.installed);
        // The downloaded copy is kept at ota/fw-2.1.bin under the files directory, with the same
        // bytes as the image.
        assertArrayEquals(image, Files.readAllBytes(new File(app.getFilesDir(), "ota/fw-2.1.bin").toPath()));
    }

    @Test
    public void updateFromFileOnTheAudioFileCharacteristicWithoutAnOtaOne() throws Exception {
        // The device offers no OTA characteristic, yet the update succeeds and every status
        // carries the error code NONE.
        device.otaCharacteristic = false;
        connect();
        sdk.startOta(OTARequest.fromFile(file, device.device.getAddress()), recorder);
        List<String> seen = finish("success|failed .*");
        assertEquals(List.of("PREPARING NONE", "TRANSFERRING NONE", "progress 7"), seen.subList(0, 3));
        assertEquals(List.of("progress 100", "VERIFYING NONE", "SUCCESS NONE", "success"), seen.subList(seen.size() - 4, seen.size()));
        assertArrayEquals(image, device.installed);
        // After success gatt is null, so the link has been closed.
        assertNull(sdk.gatt);
    }

    @Test
    public void badFirmwareFailsBeforeAnyPacket() throws Exception {
        try (FirmwareServer server = new FirmwareServer(file)) {
            // init only, with no connect: both failures here happen before any packet is sent.
            sdk.init(app);
            // The ".old" URL fails the download, so DOWNLOAD_FAILED is followed by failed.
            sdk.startOta(OTARequest.fromUrl(server.url() + ".old", "AA", null, "2.1"), recorder);
            assertEquals(List.of("DOWNLOADING NONE", "DOWNLOAD_FAILED DOWNLOAD_FAILED", "failed DOWNLOAD_FAILED"), finish("failed .*"));

            // With a wrong md5 the full 3000 bytes are downloaded and saved, and then verification
            // fails with MD5_MISMATCH before any transfer status.
            sdk.startOta(OTARequest.fromUrl(server.url(), "AA", "0123456789abcdef0123456789abcdef", "2.1"), recorder);
            String saved = new File(app.getFilesDir(), "ota/fw-2.1.bin").getAbsolutePath();
            assertEquals(List.of("DOWNLOADING NONE", "download 100 3000/3000", "downloaded " + saved,
                    "DOWNLOAD_SUCCESS NONE", "FAILED MD5_MISMATCH", "failed MD5_MISMATCH"), finish("failed .*"));
        }
    }

    @Test
    public void deviceThatHangsOrDropsTheLinkMidUpdateFailsIt() {
        connect();
        device.frozen = true;
        sdk.startOta(OTARequest.fromFile(file, device.device.getAddress()), recorder);
        // The frozen device leaves the update at PREPARING. One ms before OTA_TIMEOUT_MS nothing
        // else has happened, and at the timeout FAILED TIMEOUT and then failed follow.
        idle(LORRALIABleManager.OTA_TIMEOUT_MS - 1);
        assertEquals(List.of("PREPARING NONE"), events);
        idle(1);
        assertEquals(List.of("PREPARING NONE", "FAILED TIMEOUT", "failed TIMEOUT"), events);

        events.clear();
        device.frozen = false;
        sdk.startOta(OTARequest.fromFile(file, device.device.getAddress()), recorder);
        // Runs one looper task at a time, at most 1000, until progress 15 is seen, so the drop
        // lands mid-transfer. It is reported as DEVICE_DISCONNECTED and nothing is installed.
        for (int i = 0; i < 1000 && !events.contains("progress 15"); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        device.dropLink(8);
        idle(10);
        assertEquals(List.of("PREPARING NONE", "TRANSFERRING NONE", "progress 7", "progress 15",
                "FAILED DEVICE_DISCONNECTED", "failed DEVICE_DISCONNECTED"), events);
        assertNull(device.installed);
    }

    void connect() {
        sdk.init(app);
        sdk.connect(new LORRALIABleDevice(device.device, -55, device.name));
        // 3000 ms, as in BleJobsTest.connect, is enough for the link sequence to finish.
        idle(3000);
    }

    /** Runs the main looper (and the download thread) until an event matches end; returns and clears the events. */
    List<String> finish(String end) throws InterruptedException {
        // A real-time loop of up to 10 s: it sleeps 2 ms between 10 ms looper steps so the
        // download thread can progress. If the deadline passes, whatever has arrived is returned.
        for (long until = System.currentTimeMillis() + 10000; System.currentTimeMillis() < until; Thread.sleep(2)) {
            idle(10);
            // The regex is checked against the newest event only; for example "failed .*" matches
            // "failed MD5_MISMATCH".
            if (!events.isEmpty() && events.get(events.size() - 1).matches(end)) break;
        }
        List<String> seen = new ArrayList<>(events);
        events.clear();
        return seen;
    }

    /**
     * Each callback writes one line. Status lines pair the status with the error code, as in
     * "FAILED TIMEOUT".
     */
    final OTACallback recorder = new OTACallback() {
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
    };
}
