/*
 * Runs one deferred action chosen by an integer code, so a single Runnable type can be handed to
 * executors or handlers for many unrelated jobs. The constructor stores the code and a target
 * object. run switches on the code, casts the target to the type that case expects and acts on it,
 * so a mismatched code and target fail with a ClassCastException. The actions include restarting a
 * BLE scan, sending process lifecycle pause and stop events, refreshing a screen, an idle timeout,
 * releasing a subscription, countdown and reference-count decrements, a socket receive loop, Wi-Fi
 * transfer phase changes and draining a task queue.
 */
package app.ble;

import logging.LogFormat;
import app.todo.HostState;
import app.todo.TimeoutWatcher;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.lorralia.blesdk.LORRALIABleManager;
import com.lorralia.blesdk.wifi.LORRALIAWifiTransferManager;
import com.lorralia.blesdk.wifi.LORRALIAWifiTransferPhase;

import subscription.Callback;
import subscription.Releaser;
import subscription.Subscription;

import countdown.Countdown;
import result.Outcome;

import java.util.ArrayList;

import callback.ResultConsumer;

import kotlin.Unit;

import wifi.transfer.SocketHolder;
import wifi.transfer.TransferManagerRef;
import wifi.transfer.TransferRequest;

import refcount.RefCounter;

import queue.TaskQueue;

import tasks.QueuedTask;

import connectivity.ConnectivityListener;

import engine.EngineHolder;

import screen.Action;
import screen.Screen;
import screen.Snapshot;

/**
 * Runs one of several deferred actions on its target; {@code kind} selects the action.
 */
public final class Task implements Runnable {
    /**
     * Selects the branch in run; any value outside 0 to 17 reaches the default branch.
     */
    public final int kind;
    /**
     * Must be an instance of the type that the branch for kind casts to.
     */
    public final Object target;

    public Task(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Appends incoming socket data to the connection's receive buffer until the
     * connection stops, fails or the peer closes it.
     */
    private void receiveLoop() {
        SocketHolder connection = (SocketHolder) target;
        // A 64 KiB scratch buffer reused for every read; only the bytes actually read are copied
        // out of it.
        byte[] chunk = new byte[65536];
        try {
            while (connection.connected && !connection.failed) {
                // Blocks until data arrives; -1 signals end of stream.
                int read = connection.input.read(chunk);
                if (read == -1) {
                    break;
                }
                if (read > 0) {
                    // Holds connection.lock while replacing pending, so other code that locks it
                    // sees either the old array or the fully filled new one.
                    synchronized (connection.lock) {
                        byte[] buffer = connection.pending;
                        // Caps the accumulated data at 16777216 bytes (16 MiB); for example,
                        // 16777000 buffered bytes plus a 300-byte read exceed it, so the
                        // connection is marked failed instead of growing.
                        if (buffer.length + read > 16777216) {
                            Log.e("LORRALIA_SOCKET", "receive buffer overflow, abort");
                            connection.failed = true;
                            connection.lastError = "\u63a5\u6536\u7f13\u51b2\u6ea2\u51fa\uff0c\u4f20\u8f93\u4e2d\u65ad";
                            connection.connected = false;
                            break;
                        }
                        // Each read allocates a new array and copies the old contents, so the
                        // copying cost grows with the amount buffered.
                        byte[] grown = new byte[buffer.length + read];
                        System.arraycopy(buffer, 0, grown, 0, buffer.length);
                        System.arraycopy(chunk, 0, grown, connection.pending.length, read);
                        connection.pending = grown;
                    }
                }
            }
        } catch (Exception e) {
            // Records an error only if the connection was still live, so a read that throws
            // because the connection was stopped elsewhere is not reported as a failure.
            if (connection.connected && !connection.failed) {
                Log.w("LORRALIA_SOCKET", "receive loop error: " + e.getMessage());
                String message = "\u63a5\u6536\u5f02\u5e38\uff1a" + e.getMessage();
                connection.failed = true;
                connection.lastError = message;
                connection.connected = false;
            }
        }
        // Any exit without failure, including connected being cleared elsewhere, is reported as a
        // peer close.
        if (!connection.failed) {
            connection.peerClosed = true;
            connection.connected = false;
            Log.d("LORRALIA_SOCKET", "peer EOF");
        } else {
            connection.connected = false;
        }
        // Runs on every exit path, after connected, failed and peerClosed hold their final values.
        connection.onReceiveFinished();
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                LORRALIABleManager manager = ((BleScanCallback) target).manager;
                // Restarts scanning only when no GATT connection is held.
                if (manager.gatt == null) {
                    manager.startScan();
                }
                break;
            }
            case 1: {
                ProcessLifecycleOwner owner = (ProcessLifecycleOwner) target;
                // ON_PAUSE is sent when no activity is resumed; ON_STOP also needs pauseSent, so
                // stop never goes out before pause.
                if (owner.resumedCounter == 0) {
                    owner.pauseSent = true;
                    owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    owner.stopSent = true;
                }
                break;
            }
            case 2: {
                LogFormat.format(target);
                throw null;
            }
            case 3: {
                Screen screen = (Screen) target;
                Snapshot snapshot = screen.currentSnapshot();
                // Posts an action built from the current snapshot, then notifies change observers.
                screen.post(snapshot, 1028, new Action(snapshot, 1));
                screen.changes.notifyChanged();
                break;
            }
            case 4: {
                TimeoutWatcher watcher = (TimeoutWatcher) target;
                // Fires once idle time reaches 300000 ms (five minutes), then resets the counter
                // so the next check does not fire again at once.
                if (watcher.idleMillis >= 300000L) {
                    ((HostState) watcher.hostRef.value).timedOut = true;
                    watcher.idleMillis = 0L;
                }
                break;
            }
            case 5: {
                Subscription subscription = (Subscription) target;
                // The released flag makes later runs do nothing, so the callback and the removal
                // from the owner happen at most once.
                if (!subscription.released) {
                    Callback callback = subscription.callback;
                    if (callback != null) {
                        callback.onReleased(subscription.key);
                    }
                    subscription.owner.subscriptions.remove(subscription);
                    subscription.released = true;
                }
                break;
            }
            case 6: {
                ((Releaser) target).release(null);
                break;
            }
            case 7: {
                Countdown countdown = (Countdown) target;
                synchronized (countdown.lock) {
                    if (!countdown.finished) {
                        // Decrements under the lock while not finished: pending 1 becomes 0 and
                        // completes, while a count already at 0 becomes -1 and fails with
                        // IllegalStateException.
                        long remaining = countdown.pending -= 1L;
                        if (remaining <= 0L) {
                            if (remaining < 0L) {
                                countdown.fail(new IllegalStateException());
                            } else {
                                countdown.complete();
                            }
                        }
                    }
                }
                break;
            }
            case 8: {
                RefCounter counter = (RefCounter) target;
                // Exactly zero calls onDone; dropping below zero throws with the new count as the
                // message, for example "-1" when the count was 0.
                int remaining = counter.count - 1;
                counter.count = remaining;
                if (remaining <= 0) {
                    if (remaining < 0) {
                        throw new IllegalStateException(String.valueOf(counter.count));
                    }
                    counter.listener.onDone();
                }
                break;
            }
            case 9: {
                ResultConsumer consumer = (ResultConsumer) target;
                // Always delivers an outcome wrapping Unit.INSTANCE.
                consumer.accept(new Outcome(Unit.INSTANCE));
                break;
            }
            case 10: {
                LORRALIABleManager.closeGatt((BluetoothGatt) target);
                break;
            }
            case 11: {
                // Occupies the running thread until the socket stops or fails.
                receiveLoop();
                break;
            }
            case 12: {
                TransferManagerRef ref = (TransferManagerRef) target;
                LORRALIAWifiTransferManager manager = ref.manager;
                // Sets the phase before notifying, so anything reacting to the change sees
                // WAITING_CONNECT.
                manager.phase = LORRALIAWifiTransferPhase.WAITING_CONNECT;
                manager.onPhaseChanged();
                break;
            }
            case 13: {
                ((TransferRequest) target).session.onLost();
                break;
            }
            case 14: {
                TaskQueue queue = (TaskQueue) target;
                // Runs queued tasks in order until the queue is empty or blocked.
                while (true) {
                    ArrayList pending = queue.pending;
                    // A non-null blocker pauses draining, and the head task runs before it is
                    // removed, so while it runs it is still at index 0.
                    if (pending.isEmpty() || queue.blocker != null) {
                        return;
                    }
                    ((QueuedTask) pending.get(0)).runnable.run();
                    pending.remove(0);
                }
            }
            case 15: {
                ConnectivityListener listener = (ConnectivityListener) target;
                // Reads the monitor's state when the task runs, not when it was created.
                listener.callback.onChanged(listener.monitor.currentState());
                break;
            }
            case 16: {
                ((EngineHolder) target).loader.flutterJni.prefetchDefaultFontManager();
                break;
            }
            case 17: {
                // No action for this code.
                break;
            }
            default: {
                ((io.flutter.plugin.platform.h_2) target).f(false);
                break;
            }
        }
    }
}
