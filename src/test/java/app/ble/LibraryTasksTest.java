/*
 * Checks that each numeric kind of Task (one target) and DispatchTask (target plus argument) has
 * the expected effect on the objects it is given. runAll builds and runs one task per row. The
 * tasks and the test fixtures all append to one shared log, so each test can assert the exact
 * order of side effects and then inspect the targets' fields. The last test feeds player state
 * updates one at a time to show when a state is applied and when its events fire.
 */
package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import analytics.AnalyticsCollector;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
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
import kotlin.Unit;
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

    /**
     * JUnit makes a new instance for each test method, so every test starts with an empty log.
     */
    private final List<Object> log = new ArrayList<>();

    /** Runs the rows' tasks; a task that throws logs its exception's name. */
    private void runAll(Object[][] rows) {
        for (Object[] row : rows) {
            // A row of length 2 becomes Task(kind, target); a longer row becomes
            // DispatchTask(kind, target, argument), and any elements past the third are ignored.
            int kind = (Integer) row[0];
            try {
                (row.length == 2 ? new Task(kind, row[1]) : new DispatchTask(kind, row[1], row[2])).run();
            } catch (RuntimeException e) {
                // Only RuntimeException is caught, so Errors still propagate and fail the test. A
                // caught task adds kind plus the exception's simple name, for example "8
                // IllegalStateException", and runAll moves on to the next row.
                log.add(kind + " " + e.getClass().getSimpleName());
            }
        }
    }

    @Test
    public void taskKindsActOnTheirTargets() {
        ProcessLifecycleOwner allStopped = new ProcessLifecycleOwner();
        ProcessLifecycleOwner oneStarted = new ProcessLifecycleOwner();
        // The two owners differ only in startedCounter (0 against 1), which is what decides
        // whether ON_STOP follows ON_PAUSE in the assertions below.
        oneStarted.startedCounter = 1;
        Screen screen = new Screen(() -> log.add("changed"));
        HostState host = new HostState();
        TimeoutWatcher idle = new TimeoutWatcher(new Holder(host));
        // idle has a host and 300000 ms, while busy has a null host and 299999 ms. Since busy
        // differs in both, the test shows only that together these leave it unchanged, while idle
        // times its host out and is reset to 0.
        idle.idleMillis = 300000L;
        TimeoutWatcher busy = new TimeoutWatcher(new Holder(null));
        busy.idleMillis = 299999L;
        Subscription.Owner owner = new Subscription.Owner();
        // The same subscription appears in two consecutive kind-5 rows, and the expected log has
        // "released key" once, so the second run must do nothing.
        Subscription subscription = new Subscription(owner, "key", key -> log.add("released " + key));
        Countdown lastPart = new Countdown(1);
        // Countdown(0) under kind 7 ends with an IllegalStateException stored in error, not
        // thrown: the expected log has no "7 ..." entry.
        Countdown noPart = new Countdown(0);
        // RefCounter(0) under kind 8 throws, which is logged, and leaves count at -1. Its callback
        // never adds "never".
        RefCounter noRef = new RefCounter(0, () -> log.add("never"));
        ResultConsumer consumer = new ResultConsumer();
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        TaskQueue queue = new TaskQueue();
        // The first task sets blocker itself while running, so the drain stops after it; q2 stays
        // queued and pending keeps size 1.
        queue.pending.add(new QueuedTask(() -> { log.add("q1"); queue.blocker = "held"; }));
        queue.pending.add(new QueuedTask(() -> log.add("q2")));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The active network is reported with the Wi-Fi transport, and this is why kind 15's
        // listener logs List.of("wifi").
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // The override records the call, so "prefetch" in the log shows that kind 16 reached the
        // engine loader's FlutterJNI.
        FlutterJNI jni = new FlutterJNI() { public void prefetchDefaultFontManager() { log.add("prefetch"); } };
        h_2 platform = new h_2();

        // The expected log follows the row order, so each logging kind must finish its work inside
        // run(). Kinds 1, 4, 7, 9, 10 and 40 add nothing to the log and are checked through their
        // targets' fields.
        runAll(new Object[][] {
                {1, allStopped}, {1, oneStarted}, {3, screen}, {4, idle}, {4, busy}, {5, subscription},
                {5, subscription}, {6, new Releaser(() -> log.add("release"))}, {7, lastPart}, {7, noPart},
                {8, new RefCounter(1, () -> log.add("done"))}, {8, noRef}, {9, consumer}, {10, gatt}, {14, queue},
                {15, new ConnectivityListener(new ConnectivityListener.Monitor(cm), log::add, null)},
                {16, new EngineHolder(new EngineHolder.Loader(jni))}, {40, platform},
        });
        // 5 releases once; 8 below zero throws; 14 stops at the blocker.
        assertEquals(List.of("changed", "released key", "release", "done",
                "8 IllegalStateException", "q1", List.of("wifi"), "prefetch"), log);
        // 1: no resumed activity sends ON_PAUSE; with none started either, ON_STOP follows.
        assertTrue(allStopped.pauseSent && allStopped.stopSent && allStopped.registry.last == Lifecycle.Event.ON_STOP);
        assertTrue(oneStarted.pauseSent && !oneStarted.stopSent && oneStarted.registry.last == Lifecycle.Event.ON_PAUSE);
        // Besides calling the change callback, kind 3 must post an entry under key 1028 that
        // carries the screen's current snapshot with kind 1.
        assertTrue(screen.posted.get(1028).snapshot == screen.snapshot && screen.posted.get(1028).kind == 1);
        assertTrue(host.timedOut && idle.idleMillis == 0L && busy.idleMillis == 299999L);
        assertTrue(subscription.released && owner.subscriptions.isEmpty());
        // 7: exactly zero completes, below zero fails.
        assertTrue(lastPart.finished && lastPart.error == null);
        assertTrue(noPart.error instanceof IllegalStateException);
        assertEquals(-1, noRef.count);
        // Kind 9 completes the consumer with an Outcome whose value is exactly Unit.INSTANCE.
        assertSame(Unit.INSTANCE, ((Outcome) consumer.outcome).value);
        assertEquals(1, queue.pending.size());
        // 10: a gatt that is not the manager's is just closed.
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(platform.enabled);
    }

    @Test
    public void dispatchTaskKindsHandTheirArgumentOn() {
        ValueReceiver receiver = new ValueReceiver();
        AnalyticsCollector analytics = new AnalyticsCollector();
        PlayerImpl player = new PlayerImpl(analytics, null);
        // The analytics listeners log bare ids and the player's listeners log "id:kind", so each
        // log entry shows which path an event took.
        analytics.listeners.listeners.add((id, event) -> log.add(id));
        player.listeners.listeners.add((id, event) -> log.add(id + ":" + ((ListenerEvent) event).kind));
        Dispatcher dispatcher = new Dispatcher(null, new ComponentListener(player));
        SessionManager sessions = new SessionManager();
        sessions.activeCount = 1;
        // These two fields are what the live reference's session should pick up: an active count
        // of 1 and the main looper, which is checked later.
        sessions.playbackLooper = Looper.getMainLooper();
        SessionReference live = new SessionReference(sessions, "d");
        SessionReference released = new SessionReference(sessions, "d");
        // The released reference is skipped by kind 5, so it gets no session and is not added to
        // sessions.references.
        released.released = true;
        PlaylistEntry entry = new PlaylistEntry(Uri.parse("http://h/a"));
        PlaylistTracker tracker = new PlaylistTracker();
        // The tracker maps the entry's url to the entry, so a chunk for that url can find the
        // entry and reload it.
        tracker.entries.put(entry.url, entry);
        PlaylistEntry pending = new PlaylistEntry(null);
        pending.loadPending = true;
        // The listener logs "duration seekable dynamic", which yields "1000 true false" once the
        // header-metadata run refreshes it.
        ProgressiveSource source = new ProgressiveSource((d, seekable, dyn) -> log.add(d + " " + seekable + " " + dyn));
        ResultReply reply = new ResultReply(new MethodChannel.Result() {
            public void success(Object r) { log.add(r); }
            public void error(String c, String m, Object d) { }
            public void notImplemented() { }
        });
        TaskSlot slot = new TaskSlot(() -> log.add("update"));
        TaskEntry taskEntry = new TaskEntry("k", null, () -> log.add("start " + slot.entry));
        TaskRegistry registry = new TaskRegistry();
        registry.running.add(new TaskSlot(() -> log.add("refresh running")));
        TaskSlot moved = new TaskSlot(() -> log.add("refresh moved"));
        moved.entry = new TaskEntry("gone", new Dispatcher(new TaskSource(), null), null);
        registry.pending.add(moved);
        registry.byKey.put("gone", moved);
        Context context = RuntimeEnvironment.getApplication();

        runAll(new Object[][] {
                {1, new ValueSource(() -> "v"), receiver},
                {3, null, new PlayerMessage((type, payload) -> log.add("message " + type), 7, null)},
                {3, null, new PlayerMessage((type, payload) -> { throw new PlayerException(null); }, 1, null)},
                {4, dispatcher, "text"}, {9, dispatcher, new Exception()}, {10, dispatcher, new PlaybackParams()},
                {11, dispatcher, "decoder"}, {5, live, new TrackFormat()}, {5, released, new TrackFormat()},
                {6, new ChunkHandler(new Holder(new StreamContext(tracker))), new MediaChunk(entry.url)},
                {7, pending, Uri.parse("http://h/c")},
                // Unknown length and duration: live; preparing finishes without a refresh.
                {8, source, new SeekInfo(-9223372036854775807L, false)},
                {12, new ProfileInstallerInitializer(), context},
                {13, new LayoutRelay(info -> log.add("layout")), new LayoutInfo()},
                {22, reply, "r"}, {26, slot, taskEntry}, {27, registry, moved}, {28, new ListRelay(log::add), List.of(1)},
        });
        // After the first kind-8 row the source must be marked live with dataType 7.
        assertTrue(source.live && source.dataType == 7);
        // With header metadata the seek info is replaced by an unseekable one; the listener is refreshed.
        source.headerMetadata = "icy";
        runAll(new Object[][] {{8, source, new SeekInfo(1000L, true)}});
        // The same source now reports dataType 1 instead of 7.
        assertTrue(source.seekInfo instanceof UnseekableSeekInfo && source.dataType == 1);

        assertEquals("v", receiver.value);
        // 4, 9, 11 reach the analytics listeners as 1012, 1030, 1019; 10 the player's as 25 with kind 8.
        assertEquals(List.of("message 7", "3 RuntimeException", 1012, 1030, "25:8", 1019, "layout", "r",
                "start null", "update", "refresh moved", "refresh running", List.of(1), "1000 true false"), log);
        // 5: only the live reference gets a session.
        assertSame(Looper.getMainLooper(), ((SessionManager.Session) live.session).looper);
        // sessions.references must hold the live reference alone, proving the released one was
        // never registered.
        assertTrue(released.session == null && sessions.references.equals(List.of(live)));
        // 6 reloads the chunk's playlist; 7 clears the pending flag and loads the given address.
        assertEquals(entry.url, entry.loadedFrom);
        assertTrue(!pending.loadPending && pending.loadedFrom.equals(Uri.parse("http://h/c")));
        // 12: the profile task runs on the main looper 5 to 6 seconds later.
        File marker = new File(context.getFilesDir(), "profile_installed");
        ShadowLooper.idleMainLooper(4999, TimeUnit.MILLISECONDS);
        assertFalse(marker.exists());
        // Absent after 4999 ms but present after 5999 ms in total, which bounds the posted delay
        // to more than 4999 ms and at most 5999 ms.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(marker.exists());
        // 26 installs the entry; 27 runs the slot, dropping its key as its source is inactive.
        assertSame(taskEntry, slot.entry);
        assertTrue(registry.running.contains(moved) && registry.pending.isEmpty() && registry.byKey.isEmpty());
    }

    @Test
    public void dispatchKind2AppliesAStateOnceEveryAckIsIn() {
        // The starting state has an empty timeline, which the last step relies on to test the
        // switch from a non-empty timeline back to an empty one.
        PlayerState start = new PlayerState(new MediaTimeline(), new PlayerState.PeriodId("a", -1), 0L, 0L);
        PlayerImpl p = new PlayerImpl(new AnalyticsCollector(), start);
        p.listeners.listeners.add((id, e) -> log.add(id + ":" + ((ListenerEvent) e).kind + "@"
                + ((ListenerEvent) e).payload));
        p.snapshots.add(new SourceSnapshot(null));
        // pendingAcks starts at 2 and each of the first two updates carries 1, so the state is
        // applied only on the second update.
        p.pendingAcks = 2;
        // maskIndex 2 stands for a masked seek that the final empty-timeline update must clear to
        // -1.
        p.maskIndex = 2;
        MediaTimeline child = new MediaTimeline(new MediaTimeline.Period("p", 500000L));
        PlayerState next = new PlayerState(new PlaylistTimeline(child), new PlayerState.PeriodId("p", -1), 2000000L, 0L);
        PlayerState ad = new PlayerState(new PlaylistTimeline(child), new PlayerState.PeriodId("p", 0), 3000000L, 0L);

        // The first update's discontinuity (reason 3) waits for the second update's ack.
        runAll(new Object[][] {{2, p, new StateUpdate(next, 1, true, 3)}});
        // After one of the two acks the player still holds the original state object.
        assertSame(start, p.state);
        runAll(new Object[][] {{2, p, new StateUpdate(next, 1, false, 0)}});
        assertSame(child, ((SourceSnapshot) p.snapshots.get(0)).timeline);
        // No discontinuity; an ad period's requested position is taken as it is.
        runAll(new Object[][] {{2, p, new StateUpdate(next, 0, false, 0)}, {2, p, new StateUpdate(ad, 0, true, 4)}});
        // The discontinuity is reported with 2500000 although the requested position was 2000000,
        // while the ad update reports its 3000000 unchanged. The update without a discontinuity
        // adds no entry.
        assertEquals(List.of("11:3@2500000", "11:4@3000000"), log);
        // An empty timeline after a non-empty one drops the masked seek.
        assertEquals(2, p.maskIndex);
        runAll(new Object[][] {{2, p, new StateUpdate(start, 0, false, 0)}});
        assertEquals(-1, p.maskIndex);
    }
}
