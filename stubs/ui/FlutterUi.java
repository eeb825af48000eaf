// Stand-in for the app's Flutter UI: starts MainActivity under Robolectric and sends it the channel calls of a file.
package ui;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.recordingcard.recording_card.MainActivity;

import device.RecorderDevice;
import device.RecorderHotspot;

import firmware.FirmwareServer;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import todoserver.TodoServer;

import wifi.transfer.TransportType;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Flutter side. Each line of the calls file is one call: channel, method and optional
 * JSON arguments, separated by spaces ("#" lines and blank lines are skipped); a line "wait MS"
 * runs the main looper for MS milliseconds of looper time. Each call goes through the engine
 * stand-in's messenger as Flutter sends it; then the main looper runs for -Dsettle milliseconds of
 * looper time (default 3000), the app's alarms firing when their time comes. Every reply ("<"),
 * everything the app sends to the Flutter side on a channel the file names ("event"), each
 * notification the app posts and each activity it starts is printed.
 */
@RunWith(RobolectricTestRunner.class)
// The todo check's alarm is set in System.currentTimeMillis time; instrumented, app.todo reads the looper's clock the alarm shadow fires by.
@Config(instrumentedPackages = "app.todo")
public class FlutterUi {
    interface StandIn {
        void start() throws Exception;
    }

    /** The stand-in servers' addresses and the app's files folder, put into the calls in place of ${name}. */
    static final Map<String, String> ADDRESSES = new HashMap<>();

    /**
     * The stand-ins of the device, firmware and todo servers, one line each: run in the host once
     * permissions are granted and Bluetooth is on, before MainActivity starts.
     */
    static final StandIn[] STAND_INS = {
        () -> RecorderDevice.install(RuntimeEnvironment.getApplication(), new File(System.getProperty("recordings", "examples/recordings"))).hotspot =
                new RecorderHotspot(RuntimeEnvironment.getApplication(), TransportType.valueOf(System.getProperty("transport", "UDP")),
                        new File(System.getProperty("recordings", "examples/recordings"))),
        () -> ADDRESSES.put("firmwareUrl", new FirmwareServer(new File(System.getProperty("firmware", "examples/firmware.bin"))).url()),
        () -> {
            TodoServer server = new TodoServer(System.getProperty("todoToken", "runner-token"));
            // -Dtodos: a JSON array of todos in the server's own shape, {"id", "title", "detail", "notify_kinds": [..]}.
            JSONArray todos = new JSONArray(Files.readString(Paths.get(System.getProperty("todos", "examples/todos.json"))));
            for (int i = 0; i < todos.length(); i++) {
                JSONObject todo = todos.getJSONObject(i);
                String[] kinds = new String[todo.getJSONArray("notify_kinds").length()];
                for (int k = 0; k < kinds.length; k++) {
                    kinds[k] = todo.getJSONArray("notify_kinds").getString(k);
                }
                server.add(todo.getInt("id"), todo.getString("title"), todo.optString("detail"), kinds);
            }
            ADDRESSES.put("todoUrl", server.baseUrl());
        },
    };

    public static void main(String[] args) {
        if (args.length < 1 || !Files.isRegularFile(Paths.get(args[0]))) {
            System.err.println("usage: FlutterUi CALLS_FILE (one line per call: channel method [JSON arguments])");
            System.exit(2);
        }
        // Robolectric runs the app in its own class loader: the file goes in as a property.
        System.setProperty("calls", args[0]);
        Result result = new JUnitCore().run(Request.method(FlutterUi.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private Application app;
    private BluetoothAdapter adapter;
    private int adapterState;
    private final Set<Notification> shown = new HashSet<>();

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("calls")));
        long settle = Long.getLong("settle", 3000);
        // The user has granted what the app asks for, and Bluetooth is on.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        adapter.enable();
        adapterState = adapter.getState();
        // The app's alarms run on the main looper when looper time reaches them.
        ShadowAlarmManager.setAutoSchedule(true);
        for (StandIn standIn : STAND_INS) {
            standIn.start();
        }
        ADDRESSES.put("filesDir", app.getFilesDir().getPath());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger flutter = activity.getFlutterEngine().getDartExecutor().flutterSide;

        Set<String> channels = new HashSet<>();
        for (String line : lines) {
            String[] call = line.trim().split("\\s+", 3);
            if (call.length >= 2 && !call[0].startsWith("#") && !call[0].equals("wait") && channels.add(call[0])) {
                String channel = call[0];
                flutter.setMessageHandler(channel, (message, reply) -> {
                    if (message instanceof MethodCall) {
                        MethodCall sent = (MethodCall) message;
                        System.out.println("event " + channel + " " + sent.method + " " + show(sent.arguments));
                    } else {
                        // An event channel's envelope: [event].
                        System.out.println("event " + channel + " " + show(((List<?>) message).get(0)));
                    }
                    reply.reply(null);
                });
            }
        }
        for (String line : lines) {
            for (Map.Entry<String, String> address : ADDRESSES.entrySet()) {
                line = line.replace("${" + address.getKey() + "}", address.getValue());
            }
            String[] call = line.trim().split("\\s+", 3);
            if (call.length < 2 || call[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (call[0].equals("wait")) {
                idle(Long.parseLong(call[1]));
                idle(settle);
                continue;
            }
            Object arguments = call.length > 2 ? fromJson(new JSONTokener(call[2]).nextValue()) : null;
            new MethodChannel(flutter, call[0]).invokeMethod(call[1], arguments, new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    System.out.println("< success " + show(result));
                }

                @Override
                public void error(String code, String message, Object details) {
                    System.out.println("< error " + code + " " + message + (details != null ? " " + show(details) : ""));
                }

                @Override
                public void notImplemented() {
                    System.out.println("< not implemented");
                }
            });
            idle(settle);
        }
    }

    /**
     * Runs the main looper for ms of looper time, in 100 steps at most. Work left on other threads
     * gets real time to post back between steps. As on a phone, a change of the Bluetooth
     * adapter's state is broadcast to the app; the notifications the app posts and the activities
     * it starts are printed as they appear.
     */
    private void idle(long ms) throws InterruptedException {
        long step = Math.max(100, ms / 100);
        for (long t = 0; t < ms; t += step) {
            if (adapter.getState() != adapterState) {
                app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, adapterState).putExtra(BluetoothAdapter.EXTRA_STATE, adapter.getState()));
                adapterState = adapter.getState();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            Thread.sleep(20);
            for (StatusBarNotification posted : shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications()) {
                if (shown.add(posted.getNotification())) {
                    System.out.println("notification " + posted.getId() + " " + posted.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)
                            + ": " + posted.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
            for (Intent started = shadowOf(app).getNextStartedActivity(); started != null; started = shadowOf(app).getNextStartedActivity()) {
                System.out.println("started " + started.getAction() + " " + started.getData() + " " + started.getType());
            }
        }
    }

    /** JSON objects become HashMaps and arrays ArrayLists, as the channel's codec hands them on. */
    private static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    private static String show(Object value) {
        Object json = JSONObject.wrap(value);
        return json instanceof JSONObject || json instanceof JSONArray ? json.toString() : String.valueOf(value);
    }
}
