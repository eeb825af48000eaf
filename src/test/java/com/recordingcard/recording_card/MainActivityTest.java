/*
 * Robolectric tests of MainActivity's method channel, called as the Dart side would call it
 * through the engine's flutterSide messenger. One test runs each job in turn and checks its reply:
 * version info, an APK install intent built through the file provider, init, disconnect, and
 * exporting the log, which must then record the disconnect. The other test checks that bad
 * arguments come back as error codes rather than results.
 */
package com.recordingcard.recording_card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static app.bluetooth.BluetoothPluginTest.args;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.bluetooth.BluetoothPluginTest;

import com.lorralia.blesdk.LORRALIABleManager;

import io.flutter.plugin.common.BinaryMessenger;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private BinaryMessenger flutter;

    @Before
    public void start() throws Exception {
        // A fresh app process: no SDK manager left connected by another test.
        Field instance = LORRALIABleManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The messenger that plays Dart's part, so the calls below enter the app as channel
        // messages.
        flutter = activity.getFlutterEngine().getDartExecutor().flutterSide;
    }

    private Object call(String method, Map<String, Object> arguments) {
        // Replies come back as lists. A success puts the result first, and an error puts its code
        // first.
        return BluetoothPluginTest.call(flutter, MainActivity.CHANNEL, method, arguments);
    }

    @Test
    public void eachJobAnswersThroughTheChannel() throws Exception {
        Map<String, Object> version = new HashMap<>();
        version.put("version_name", "1.0.0");
        version.put("version_code", 1L);
        assertEquals(Collections.singletonList(version), call("getVersionInfo", null));

        File apk = new File(activity.getFilesDir(), "update.apk");
        // A one-byte file is enough for the path to exist.
        Files.write(apk.toPath(), new byte[]{1});
        assertEquals(Collections.singletonList(true), call("installApk", args("path", apk.getPath())));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // A file in the files directory is exposed as a content URI under the app's file provider
        // with the "files" path.
        assertEquals("content://com.recordingcard.recording_card.fileprovider/files/update.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer must get read access to the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        assertEquals(Collections.singletonList(true), call("init", null));
        assertEquals(Collections.singletonList(true), call("disconnect", null));
        String path = (String) ((List<?>) call("exportLog", null)).get(0);
        String log = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        // The exported log starts with its header line and contains the disconnect requested
        // above.
        assertTrue(log.startsWith("NewGenBle log\n"));
        assertTrue(log.contains("local disconnect requested"));
    }

    @Test
    public void badCallsAnswerWithErrors() {
        // A path with no file gives invalid_argument, and an address that does not parse gives
        // device_not_found.
        assertEquals("invalid_argument", ((List<?>) call("installApk", args("path", "/no/such.apk"))).get(0));
        assertEquals("device_not_found", ((List<?>) call("connect", args("address", "not an address"))).get(0));
    }
}
