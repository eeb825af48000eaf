package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import analytics.AnalyticsCollector;
import analytics.ErrorEvent;
import analytics.TextEvent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.profileinstaller.ProfileInstallerInitializer;
import app.todo.HostState;
import app.todo.TimeoutWatcher;
import base.Holder;
import batch.ListRelay;
import callback.ResultConsumer;
import callbacks.ValueReceiver;
import connectivity.ConnectivityListener;
import core.MediaTimeline;
import core.PlaybackParams;
import core.TaskRegistry;
import core.TrackFormat;
import countdown.Countdown;
import display.LayoutInfo;
import engine.EngineHolder;
import extract.SeekInfo;
import extract.UnseekableSeekInfo;
import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.h_2;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import layout.LayoutRelay;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import player.ComponentListener;
import player.Dispatcher;
import player.ListenerEvent;
import player.PlayerException;
import player.PlayerImpl;
import player.PlayerMessage;
import player.PlayerState;
import player.PlaylistTimeline;
import player.SourceSnapshot;
import player.StateUpdate;
import playlist.PlaylistEntry;
import playlist.PlaylistTracker;
import queue.TaskQueue;
import refcount.RefCounter;
import reply.ResultReply;
import result.Outcome;
import runtime.Empty;
import screen.Screen;
import session.SessionManager;
import session.SessionReference;
import source.ProgressiveSource;
import stream.ChunkHandler;
import stream.MediaChunk;
import stream.StreamContext;
import subscription.Releaser;
import subscription.Subscription;
import tasks.QueuedTask;
import tasks.TaskEntry;
import tasks.TaskSlot;
import tasks.TaskSource;
import util.ValueSource;

@RunWith(RobolectricTestRunner.class)
public class LibraryTasksTest {

    private final List<Object> log = new ArrayList<>();

    /** Runs the task; returns the simple name of what it threw, or "ok". */
    private static String outcome(Runnable task) {
        try {
            task.run();
            return "ok";
        } catch (RuntimeException e) {
            return e.getClass().getSimpleName();
        }
    }

    @Test
    public void taskKindsActOnTheirTargets() {
        ProcessLifecycleOwner allStopped = new ProcessLifecycleOwner();
        ProcessLifecycleOwner oneStarted = new ProcessLifecycleOwner();
        oneStarted.a = 1;
        Screen screen = new Screen(() -> log.add("changed"));
        HostState host = new HostState();
        TimeoutWatcher idle = new TimeoutWatcher(new Holder(host));
        idle.idleMillis = 300000L;
        HostState busyHost = new HostState();
        TimeoutWatcher busy = new TimeoutWatcher(new Holder(busyHost));
        busy.idleMillis = 299999L;
        Subscription.Owner owner = new Subscription.Owner();
        Subscription subscription = new Subscription(owner, "key", key -> log.add("released " + key));
        Countdown lastPart = new Countdown(1);
        Countdown noPart = new Countdown(0);
        RefCounter lastRef = new RefCounter(1, () -> log.add("done"));
        RefCounter noRef = new RefCounter(0, () -> log.add("never"));
        ResultConsumer consumer = new ResultConsumer();
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        TaskQueue queue = new TaskQueue();
        queue.pending.add(new QueuedTask(() -> { log.add("q1"); queue.blocker = "held"; }));
        queue.pending.add(new QueuedTask(() -> log.add("q2")));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        ConnectivityListener listener = new ConnectivityListener(new ConnectivityListener.Monitor(cm),
                state -> log.add(state), new Handler(Looper.getMainLooper()));
        FlutterJNI jni = new FlutterJNI() {
            @Override
            public void prefetchDefaultFontManager() {
                log.add("prefetch");
            }
        };
        h_2 platform = new h_2();

        Object[][] rows = {
                {1, allStopped, "ok"}, {1, oneStarted, "ok"}, {2, "x", "NullPointerException"},
                {3, screen, "ok"}, {4, idle, "ok"}, {4, busy, "ok"}, {5, subscription, "ok"},
                {5, subscription, "ok"}, {6, new Releaser(() -> log.add("release")), "ok"},
                {7, lastPart, "ok"}, {7, noPart, "ok"}, {8, lastRef, "ok"},
                {8, noRef, "IllegalStateException"}, {9, consumer, "ok"}, {10, gatt, "ok"},
                {14, queue, "ok"}, {15, listener, "ok"}, {16, new EngineHolder(new EngineHolder.Loader(jni)), "ok"},
                {17, null, "ok"}, {40, platform, "ok"},
        };
        for (Object[] row : rows) {
            assertEquals("kind " + row[0], row[2], outcome(new Task((Integer) row[0], row[1])));
        }

        // 1: no resumed activity sends ON_PAUSE; with none started either, ON_STOP follows.
        assertTrue(allStopped.c && allStopped.d);
        assertEquals(Lifecycle.Event.ON_STOP, allStopped.f.last);
        assertTrue(oneStarted.c && !oneStarted.d);
        assertEquals(Lifecycle.Event.ON_PAUSE, oneStarted.f.last);
        // 3: action 1 is posted under 1028 for the current snapshot.
        assertEquals(1, screen.posted.get(1028).kind);
        assertSame(screen.snapshot, screen.posted.get(1028).snapshot);
        // 4: five idle minutes time the host out and restart the count.
        assertTrue(host.timedOut);
        assertEquals(0L, idle.idleMillis);
        assertFalse(busyHost.timedOut);
        assertEquals(299999L, busy.idleMillis);
        // 5: released once, leaving the owner; 6 runs the release action; 8 reaches zero once.
        assertTrue(subscription.released && owner.subscriptions.isEmpty());
        // 14: the first task blocks the queue, so the second stays queued.
        assertEquals(List.of("changed", "released key", "release", "done", "q1", List.of("wifi"), "prefetch"), log);
        assertEquals(1, queue.pending.size());
        // 7: exactly zero completes, below zero fails.
        assertTrue(lastPart.finished);
        assertNull(lastPart.error);
        assertTrue(noPart.error instanceof IllegalStateException);
        assertEquals(-1, noRef.count);
        // 9: resumed with Empty.VALUE.
        assertSame(Empty.VALUE, ((Outcome) consumer.outcome).value);
        // 10: a gatt that is not the manager's is only closed.
        assertTrue(shadowOf(gatt).isClosed());
        // 17 does nothing; any other kind switches the platform piece off.
        assertFalse(platform.enabled);
    }

    @Test
    public void dispatchTaskKindsHandTheirArgumentOn() {
        ValueReceiver receiver = new ValueReceiver();
        PlayerMessage failing = new PlayerMessage((type, payload) -> { throw new PlayerException(null); }, 1, null);
        PlayerMessage message = new PlayerMessage((type, payload) -> log.add("message " + type), 7, null);
        AnalyticsCollector analytics = new AnalyticsCollector();
        PlayerImpl player = new PlayerImpl(analytics, null);
        analytics.listeners.listeners.add((id, event) -> log.add(id));
        player.listeners.listeners.add((id, event) -> log.add(((ListenerEvent) event).kind));
        Dispatcher dispatcher = new Dispatcher(null, new ComponentListener(player));
        SessionManager sessions = new SessionManager();
        sessions.activeCount = 1;
        sessions.playbackLooper = Looper.getMainLooper();
        SessionReference live = new SessionReference(sessions, "d");
        SessionReference released = new SessionReference(sessions, "d");
        released.released = true;
        PlaylistEntry entry = new PlaylistEntry(Uri.parse("http://h/a.m3u8"));
        PlaylistTracker tracker = new PlaylistTracker();
        tracker.entries.put(entry.url, entry);
        PlaylistEntry pending = new PlaylistEntry(Uri.parse("http://h/b.m3u8"));
        pending.loadPending = true;
        ProgressiveSource source = new ProgressiveSource((d, seekable, dynamic) -> log.add(d + " " + seekable + " " + dynamic));
        SeekInfo seekable = new SeekInfo(1000L, true);
        List<Object> replies = new ArrayList<>();
        ResultReply reply = new ResultReply(new MethodChannel.Result() {
            public void success(Object r) { replies.add(r); }
            public void error(String c, String m, Object d) { }
            public void notImplemented() { }
        });
        TaskSlot slot = new TaskSlot(() -> log.add("update"));
        TaskEntry taskEntry = new TaskEntry("k", null, () -> log.add("start " + slot.entry));
        TaskRegistry registry = new TaskRegistry();
        TaskSlot running = new TaskSlot(() -> log.add("refresh running"));
        registry.running.add(running);
        TaskSlot moved = new TaskSlot(() -> log.add("refresh moved"));
        moved.entry = new TaskEntry("gone", new Dispatcher(new TaskSource(), null), null);
        registry.pending.add(moved);
        registry.byKey.put("gone", moved);
        LayoutInfo layout = new LayoutInfo();
        Context context = RuntimeEnvironment.getApplication();
        Exception error = new Exception("e");

        Object[][] rows = {
                {1, new ValueSource(() -> "v"), receiver, "ok"}, {3, null, failing, "RuntimeException"},
                {3, null, message, "ok"}, {4, dispatcher, "text", "ok"}, {9, dispatcher, error, "ok"},
                {10, dispatcher, new PlaybackParams(), "ok"}, {11, dispatcher, "decoder", "ok"},
                {5, live, new TrackFormat(), "ok"}, {5, released, new TrackFormat(), "ok"},
                {6, new ChunkHandler(new Holder(new StreamContext(tracker))), new MediaChunk(entry.url), "ok"},
                {7, pending, Uri.parse("http://h/c.m3u8"), "ok"},
                {8, source, new SeekInfo(-9223372036854775807L, false), "ok"}, {8, source, seekable, "ok"},
                {12, new ProfileInstallerInitializer(), context, "ok"},
                {13, new LayoutRelay(info -> log.add(info)), layout, "ok"}, {22, reply, "r", "ok"},
                {26, slot, taskEntry, "ok"}, {27, registry, moved, "ok"},
                {28, new ListRelay(items -> log.add(items)), List.of(1, 2), "ok"},
        };
        File marker = new File(context.getFilesDir(), "profile_installed");
        for (Object[] row : rows) {
            if ((Integer) row[0] == 8 && row[2] == seekable) {
                source.headerMetadata = "icy";
            }
            assertEquals("kind " + row[0], row[3], outcome(new DispatchTask((Integer) row[0], row[1], row[2])));
        }

        assertEquals("v", receiver.value);
        // 4, 9, 11 reach the analytics listeners as 1012, 1030, 1019; 10 the player's as event 8.
        assertEquals(List.of("message 7", 1012, 1030, 8, 1019, "1000 true false", layout, "start null", "update",
                "refresh moved", "refresh running", List.of(1, 2)), log);
        // 5: only the live reference gets a session on the playback looper.
        assertSame(Looper.getMainLooper(), ((SessionManager.Session) live.session).looper);
        assertNull(released.session);
        assertEquals(List.of(live), sessions.references);
        // 6 reloads the chunk's playlist; 7 clears the pending flag and loads the given address.
        assertEquals(entry.url, entry.loadedFrom);
        assertFalse(pending.loadPending);
        assertEquals(Uri.parse("http://h/c.m3u8"), pending.loadedFrom);
        // 8: unknown length and duration make the first seek info live and finish preparing; with
        // header metadata the later one is replaced by an unseekable one.
        assertTrue(source.prepared);
        assertTrue(source.seekInfo instanceof UnseekableSeekInfo);
        assertEquals(1, source.dataType);
        // 12: the profile task runs on the main looper 5 to 6 seconds later.
        ShadowLooper.idleMainLooper(4999, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(marker.exists());
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(marker.exists());
        assertEquals(List.of("r"), replies);
        // 26 installs the entry; 27 runs it, dropping its key as its source is inactive.
        assertSame(taskEntry, slot.entry);
        assertTrue(registry.running.contains(moved) && registry.pending.isEmpty() && registry.byKey.isEmpty());
    }

    @Test
    public void dispatchKind2AppliesAStateOnceEveryAckIsIn() {
        PlayerState start = new PlayerState(new MediaTimeline(), new PlayerState.PeriodId("a", -1), 0L, 0L);
        PlayerImpl player = new PlayerImpl(new AnalyticsCollector(), start);
        player.listeners.listeners.add((id, event) -> log.add(id + ":" + ((ListenerEvent) event).kind + "@"
                + ((ListenerEvent) event).payload));
        player.snapshots.add(new SourceSnapshot(null));
        player.pendingAcks = 2;
        MediaTimeline child = new MediaTimeline(new MediaTimeline.Period("p", 500000L));
        PlayerState next = new PlayerState(new PlaylistTimeline(child), new PlayerState.PeriodId("p", -1), 2000000L, 0L);
        PlayerState ad = new PlayerState(new PlaylistTimeline(child), new PlayerState.PeriodId("p", 0), 3000000L, 0L);

        // The first update's discontinuity (reason 3) waits for the second update's ack.
        new DispatchTask(2, player, new StateUpdate(next, 1, true, 3)).run();
        assertSame(start, player.state);
        new DispatchTask(2, player, new StateUpdate(next, 1, false, 0)).run();
        assertSame(next, player.state);
        assertSame(child, ((SourceSnapshot) player.snapshots.get(0)).timeline);
        assertFalse(player.hasPendingDiscontinuity);
        // No discontinuity, then an ad period whose requested position is taken as it is.
        new DispatchTask(2, player, new StateUpdate(next, 0, false, 0)).run();
        new DispatchTask(2, player, new StateUpdate(ad, 0, true, 4)).run();
        assertEquals(List.of("11:3@2500000", "11:4@3000000"), log);
        // Going back to an empty timeline drops the masked seek.
        player.maskIndex = 2;
        new DispatchTask(2, player, new StateUpdate(start, 0, false, 0)).run();
        assertEquals(-1, player.maskIndex);
    }
}
