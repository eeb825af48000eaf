package app.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.recordingcard.recording_card.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import todoserver.TodoServer;

@RunWith(RobolectricTestRunner.class)
public class TodoSyncFlowTest {
    private TodoServer server;
    private MainActivity activity;

    @After
    public void stopServer() {
        server.stop();
    }

    /** The app's config call over its channel, as the Flutter side makes it. */
    private void configure(String token) {
        // A fresh activity is built on every call, so activity always refers to the last
        // configured one; fireCheck and notifications read their system services from it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Map<String, Object> args = new HashMap<>();
        args.put("token", token);
        // baseUrl() gets a trailing slash appended before it is handed to the app.
        args.put("baseUrl", server.baseUrl() + "/");
        // A one-element array lets the anonymous Result store the reply. The assertion at the end
        // only passes if the reply arrives before invokeMethod returns.
        Object[] reply = new Object[1];
        // The call is sent from the flutterSide of the activity's Dart executor, so it reaches the
        // handler MainActivity registered on CHANNEL, just as a call from Dart would.
        new MethodChannel(activity.getFlutterEngine().getDartExecutor().flutterSide, MainActivity.CHANNEL)
                .invokeMethod("saveTodoSyncConfig", args, new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        reply[0] = result;
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        // error and notImplemented store a value other than true, so the assertion
                        // below fails and shows which kind of reply came back.
                        reply[0] = code;
                    }

                    @Override
                    public void notImplemented() {
                        reply[0] = "not implemented";
                    }
                });
        assertEquals(true, reply[0]);
    }

    /** Fires the scheduled check and waits until the receiver has scheduled the next one. */
    private void fireCheck() throws InterruptedException {
        // Reads the next pending alarm, which must be RTC_WAKEUP and due about 15 minutes from
        // now.
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull("no check scheduled", alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // With the clock at T, the expected trigger time is T + 900000 ms; the 60000 ms delta
        // absorbs the time between scheduling and this check.
        assertEquals(System.currentTimeMillis() + 15 * 60 * 1000L, alarm.triggerAtTime, 60_000);
        alarms.fireAlarm(alarm);
        // Running the main looper delivers the work triggered by the fired alarm.
        shadowOf(Looper.getMainLooper()).idle();
        // The loop waits only while no alarm is pending, so it relies on the fired alarm having
        // been removed. The receiver's server round trip may finish off the main thread, so this
        // polls in real time every 10 ms for up to 20 s.
        for (long end = System.nanoTime() + 20_000_000_000L; alarms.peekNextScheduledAlarm() == null; Thread.sleep(10)) {
            assertTrue("next check not scheduled", System.nanoTime() < end);
        }
    }

    private NotificationManager notifications() {
        return activity.getSystemService(NotificationManager.class);
    }

    @Test
    public void configCallThenAlarmPostsTodosAndMarksThemNotified() throws Exception {
        server = new TodoServer("secret");
        server.add(7, "Call the printer shop", "before noon", "new");
        server.add(9, "Send the minutes", "", "remind");
        server.add(11, "Already told", "x");
        configure("secret");
        fireCheck();

        Notification created = shadowOf(notifications()).getNotification(7);
        assertEquals("从录音中提取了新待办", created.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Call the printer shop：before noon", created.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(created.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(7, open.getIntExtra("todo_id", -1));
        Notification due = shadowOf(notifications()).getNotification(9);
        assertEquals("待办到期提醒", due.extras.getString(Notification.EXTRA_TITLE));
        // With an empty detail, the text is the title alone, with no separator.
        assertEquals("Send the minutes", due.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(9, shadowOf(due.contentIntent).getSavedIntent().getIntExtra("todo_id", -1));
        assertEquals(2, shadowOf(notifications()).size());

        // The server records the notified ids separately for each kind.
        assertEquals(Collections.singletonList(7), server.notified("new"));
        assertEquals(Collections.singletonList(9), server.notified("remind"));
        // The next check finds nothing left to notify.
        notifications().cancelAll();
        fireCheck();
        // cancelAll emptied the shadow's list, so zero here means the second check posted nothing.
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals(Arrays.asList(7), server.notified("new"));
    }

    @Test
    public void refusedTokenOnlySchedulesTheNextCheck() throws Exception {
        server = new TodoServer("secret");
        server.add(7, "Call the printer shop", "", "new", "remind");
        // The server accepts only "secret", yet saving "stale" still replies true inside
        // configure. The refusal shows only at check time: nothing is posted or marked, but
        // fireCheck passes, so the next check is scheduled anyway.
        configure("stale");
        fireCheck();
        assertEquals(0, shadowOf(notifications()).size());
        assertTrue(server.notified("new").isEmpty() && server.notified("remind").isEmpty());
    }
}
