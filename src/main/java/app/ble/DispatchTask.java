/*
 * Runs one of many unrelated actions, chosen by kind, on whatever thread executes it, casting
 * target and arg to the types that kind needs. A wrong type for a kind fails with a
 * ClassCastException when run, not when constructed. The kinds cover scan-result delivery, player
 * state and message handling, media source and playlist updates, analytics events, a
 * profile-installer delay, and a UDP file write loop. They also cover method-channel replies, a
 * post-connect GATT service check and task-registry bookkeeping. Any kind without its own branch
 * relays a list.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.profileinstaller.ProfileInstallerInitializer;

import com.lorralia.blesdk.LORRALIABleCallback;
import com.lorralia.blesdk.LORRALIABleDevice;
import com.lorralia.blesdk.LORRALIABleManager;
import com.lorralia.blesdk.ota.OTARequest;
import com.lorralia.blesdk.ota.OTAResponse;
import com.lorralia.blesdk.wifi.LORRALIAWifiTransferManager;

import analytics.AnalyticsCollector;
import analytics.ErrorEvent;
import analytics.EventInfo;
import analytics.TextEvent;

import kotlin.collections.MapsKt;
import app.opus.OpusWavUtil;

import base.Holder;

import batch.ListRelay;

import callbacks.ValueReceiver;

import channel.MethodResult;

import checks.Require;

import core.MediaTimeline;
import core.PlaybackParams;
import core.TaskRegistry;
import core.TrackFormat;

import display.LayoutInfo;

import extract.SeekInfo;
import extract.UnseekableSeekInfo;

import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import layout.LayoutRelay;

import player.ComponentListener;
import player.Dispatcher;
import player.ListenerEvent;
import player.PlayerException;
import player.PlayerImpl;
import player.PlayerInternal;
import player.PlayerMessage;
import player.PlayerState;
import player.PlaylistTimeline;
import player.SourceSnapshot;
import player.StateUpdate;

import playlist.PlaylistEntry;

import app.ble2.NewGenBleController;

import profile.Handlers;
import profile.ProfileTask;

import render.RenderListener;

import reply.ResultReply;

import session.SessionManager;
import session.SessionReference;

import source.ProgressiveSource;

import stream.ChunkHandler;
import stream.MediaChunk;
import stream.StreamContext;

import tasks.TaskEntry;
import tasks.TaskSlot;
import tasks.TaskSource;

import text.TextMatch;

import kotlin.Pair;

import wifi.transfer.TransferErrorDispatcher;
import wifi.transfer.UdpTransport;

import util.Logger;
import util.ValueSource;

/** 按 kind 分派的 Runnable 合集：BLE 回调、播放器内部消息转发等。 */
public final class DispatchTask implements Runnable {

    /**
     * Values 0 to 27 have their own branches; any other value, negative ones included, goes to the
     * default list relay.
     */
    public final int kind;
    /**
     * target and arg are untyped, and each branch casts them, so the pair must match what that
     * kind expects.
     */
    public final Object target;
    public final Object arg;

    public DispatchTask(int kind, Object target, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // BleScanCallback.onScanResult 投递：回调设备发现
                BleScanCallback scanner = (BleScanCallback) target;
                LORRALIABleDevice device = (LORRALIABleDevice) arg;
                LORRALIABleCallback callback = scanner.manager.callback;
                // A manager with no callback simply drops the found device.
                if (callback != null) callback.onDeviceFound(device);
                break;
            }
            case 1:
                // 把取得的值交给接收者
                ((ValueReceiver) this.arg).receive(((ValueSource) this.target).value());
                break;
            case 2: {
                // 应用一次状态更新：待确认数归零后刷新时间线并派发新的播放状态
                PlayerImpl player = (PlayerImpl) target;
                StateUpdate request = (StateUpdate) arg;
                // Each update subtracts its acknowledgement count, and state is applied only when
                // the count reaches exactly zero. For example, pending 3 with an update carrying 2
                // leaves 1, so everything except the discontinuity bookkeeping is deferred.
                player.pendingAcks -= request.ackCount;
                if (request.hasDiscontinuity) {
                    // The reason is kept across deferred updates, so the last reported reason is
                    // the one applied once the count reaches zero.
                    player.pendingReason = request.discontinuityReason;
                    player.hasPendingDiscontinuity = true;
                }
                if (player.pendingAcks == 0) {
                    MediaTimeline currentTimeline = player.state.timeline;
                    PlayerState newPlaybackInfo = request.state;
                    MediaTimeline newTimeline = newPlaybackInfo.timeline;
                    // Moving from a non-empty to an empty timeline resets the mask index to -1 and
                    // the mask position to 0.
                    if (!currentTimeline.isEmpty() && newTimeline.isEmpty()) {
                        player.maskIndex = -1;
                        player.maskPositionMs = 0L;
                    }
                    if (!newTimeline.isEmpty()) {
                        List childTimelines = Arrays.asList(((PlaylistTimeline) newTimeline).timelines);
                        // The playlist timeline must hold one child per source snapshot; a
                        // mismatch fails here, before any snapshot is changed.
                        Require.state(childTimelines.size() == player.snapshots.size());
                        for (int i = 0; i < childTimelines.size(); i++) {
                            ((SourceSnapshot) player.snapshots.get(i)).timeline = (MediaTimeline) childTimelines.get(i);
                        }
                    }
                    // Stays at the sentinel Long.MIN_VALUE + 1 unless a position discontinuity is
                    // computed below.
                    long positionDiscontinuityNewPositionUs = -9223372036854775807L;
                    boolean hasSomePendingSeek = false;
                    if (player.hasPendingDiscontinuity) {
                        // A discontinuity counts only if the period changed or the requested
                        // position differs from the current position.
                        boolean positionDiscontinuity = !newPlaybackInfo.periodId.equals(player.state.periodId) || newPlaybackInfo.requestedPositionUs != player.state.positionUs;
                        if (positionDiscontinuity) {
                            // For a normal period the position is shifted into window time:
                            // requested 2,000,000 us with the period starting 500,000 us into the
                            // window gives 2,500,000 us. Ad periods and empty timelines use the
                            // requested position unchanged.
                            if (!newTimeline.isEmpty() && !newPlaybackInfo.periodId.isAd()) {
                                long requestedPositionUs = newPlaybackInfo.requestedPositionUs;
                                newTimeline.getPeriod(newPlaybackInfo.periodId.periodUid, player.period);
                                positionDiscontinuityNewPositionUs = requestedPositionUs + player.period.positionInWindowUs;
                            } else {
                                positionDiscontinuityNewPositionUs = newPlaybackInfo.requestedPositionUs;
                            }
                            hasSomePendingSeek = true;
                        }
                    }
                    // Cleared before applyState so the next batch of updates starts with no
                    // pending discontinuity.
                    player.hasPendingDiscontinuity = false;
                    player.applyState(newPlaybackInfo, 1, hasSomePendingSeek, player.pendingReason, positionDiscontinuityNewPositionUs, -1, false);
                }
                break;
            }
            case 3: {
                // 在外部线程上投递播放器消息
                PlayerMessage message = (PlayerMessage) arg;
                try {
                    // The checked exception is logged and rethrown unchecked, so the failure
                    // surfaces on the thread running this task instead of being lost.
                    PlayerInternal.deliver(message);
                } catch (PlayerException e) {
                    Logger.error("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", e);
                    throw new RuntimeException(e);
                }
                break;
            }
            case 4: {
                // 把带字符串的事件 1012 交给分析收集器
                Dispatcher dispatcher = (Dispatcher) target;
                String exceptionMessage = (String) arg;
                ComponentListener listener = (ComponentListener) dispatcher.listener;
                AnalyticsCollector collector = listener.player.analytics;
                // One event info snapshot is used for both the send and the event object, so both
                // carry the same data.
                EventInfo eventInfo = collector.currentEventInfo();
                collector.sendEvent(eventInfo, 1012, new TextEvent(eventInfo, exceptionMessage, 0));
                break;
            }
            case 5: {
                // 管理器仍在使用且引用未释放时，在播放线程的 Looper 上获取会话并登记该引用
                SessionReference reference = (SessionReference) target;
                TrackFormat format = (TrackFormat) arg;
                SessionManager parent = reference.manager;
                // Nothing is acquired once the manager has no active users or the reference was
                // released first, so a late task has no effect.
                if (parent.activeCount != 0 && !reference.released) {
                    Looper looper = parent.playbackLooper;
                    // looper.getClass() throws a NullPointerException here if the manager has no
                    // playback looper.
                    looper.getClass();
                    reference.session = parent.acquire(looper, reference.dispatcher, format, false);
                    parent.references.add(reference);
                }
                break;
            }
            case 6: {
                // 让分片对应的播放列表条目重新加载
                ChunkHandler handler = (ChunkHandler) target;
                MediaChunk frame = (MediaChunk) arg;
                // The stream context comes from the handler's holder, and its tracker's entry map
                // is keyed by playlist URI.
                Holder holder = handler.holder;
                Uri playlistUri = frame.playlistUri;
                ((PlaylistEntry) ((StreamContext) holder.value).tracker.entries.get(playlistUri)).load(true);
                break;
            }
            case 7: {
                // 清除待加载标记后从给定地址加载
                PlaylistEntry entry = (PlaylistEntry) target;
                Uri url = (Uri) arg;
                // The pending flag is cleared first, so it is already false while loadFrom runs.
                entry.loadPending = false;
                entry.loadFrom(url);
                break;
            }
            case 8: {
                // 应用新的 seek 信息，已准备好则通知监听者，否则完成准备
                ProgressiveSource source = (ProgressiveSource) target;
                SeekInfo seekMap = (SeekInfo) arg;
                // When header metadata exists, the supplied seek info is replaced by an unseekable
                // one with the sentinel duration. The duration stored next still comes from
                // seekMap.
                source.seekInfo = source.headerMetadata == null ? seekMap : new UnseekableSeekInfo(-9223372036854775807L);
                source.durationUs = seekMap.getDurationUs();
                boolean lengthUnknown = !source.lengthKnown;
                // Live means the length is unknown and the duration is the sentinel, so a source
                // of unknown length but known duration is not live. The data type becomes 7 when
                // live and 1 otherwise.
                source.live = lengthUnknown && seekMap.getDurationUs() == -9223372036854775807L;
                source.dataType = source.live ? 7 : 1;
                // A prepared source reports the refreshed info to its listener, and an unprepared
                // one finishes preparing instead, so each task does exactly one of the two.
                if (source.prepared) {
                    long durationUs = source.durationUs;
                    boolean seekable = seekMap.isSeekable();
                    boolean dynamic = source.live;
                    source.listener.onSourceInfoRefreshed(durationUs, seekable, dynamic);
                } else {
                    source.finishPrepare();
                }
                break;
            }
            case 9: {
                // 把错误事件 1030 交给分析收集器
                Dispatcher dispatcher = (Dispatcher) target;
                Exception error = (Exception) arg;
                // The dispatcher's listener must be a ComponentListener, which is how the branch
                // reaches the player and its analytics collector.
                RenderListener listener = dispatcher.listener;
                PlayerImpl player = ((ComponentListener) listener).player;
                AnalyticsCollector collector = player.analytics;
                EventInfo eventInfo = collector.currentEventInfo();
                collector.sendEvent(eventInfo, 1030, new ErrorEvent(eventInfo, error, 0));
                break;
            }
            case 10: {
                // 把播放参数变化作为事件 25 发给播放器的监听者
                Dispatcher dispatcher = (Dispatcher) target;
                PlaybackParams params = (PlaybackParams) arg;
                RenderListener listener = dispatcher.listener;
                PlayerImpl player = ((ComponentListener) listener).player;
                player.getClass();
                // Event 8 wraps the params and is sent to the listener set under id 25;
                // player.getClass() only throws if the player is null.
                ListenerEvent event = new ListenerEvent(8, params);
                player.listeners.send(25, event);
                break;
            }
            case 11: {
                // 把带字符串的事件 1019 交给分析收集器
                Dispatcher dispatcher = (Dispatcher) target;
                String name = (String) arg;
                RenderListener listener = dispatcher.listener;
                PlayerImpl player = ((ComponentListener) listener).player;
                AnalyticsCollector collector = player.analytics;
                EventInfo eventInfo = collector.currentEventInfo();
                // Same path as kind 4, but with event 1019 and a final argument of 1 instead of 0.
                collector.sendEvent(eventInfo, 1019, new TextEvent(eventInfo, name, 1));
                break;
            }
            case 12:
                // 在主线程上随机延迟 5~6 秒后执行任务
                ProfileInstallerInitializer profileInstallerInitializer = (ProfileInstallerInitializer) this.target;
                Context context = (Context) this.arg;
                profileInstallerInitializer.getClass();
                Handler mainHandler;
                // On API 28 (P) and up the main-thread handler comes from Handlers.createAsync;
                // older versions get a plain Handler.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    mainHandler = Handlers.createAsync(Looper.getMainLooper());
                } else {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
                Random random = new Random();
                // nextInt(1000) yields 0 to 999, so the delay is 5000 to 5999 ms.
                int delay = random.nextInt(1000) + 5000;
                mainHandler.postDelayed(new ProfileTask(context, 0), delay);
                break;
            case 13: {
                // 把新的布局信息交给消费者
                LayoutRelay relay = (LayoutRelay) this.target;
                LayoutInfo newLayoutInfo = (LayoutInfo) this.arg;
                OpusWavUtil.checkParameterIsNotNull(relay, "this$0");
                OpusWavUtil.checkParameterIsNotNull(newLayoutInfo, "$newLayoutInfo");
                relay.consumer.accept(newLayoutInfo);
                break;
            }
            // Kinds 14 to 17 pass arg straight to a manager method on the thread running this
            // task.
            case 14:
                ((LORRALIABleManager) this.target).handleOtaRequest((OTARequest) this.arg);
                break;
            case 15:
                ((LORRALIABleManager) this.target).handleList((List) this.arg);
                break;
            case 16:
                ((LORRALIABleManager) this.target).handleOtaStatus((OTAResponse.Status) this.arg);
                break;
            case 17:
                ((LORRALIAWifiTransferManager) this.target).handleSsid((String) this.arg);
                break;
            case 18: {
                // 写线程：依次写入队列中的数据直到收到结束标记，正常结束时 fsync，最后关闭文件
                UdpTransport transport = (UdpTransport) this.target;
                RandomAccessFile file = (RandomAccessFile) this.arg;
                try {
                    while (true) {
                        // Each array taken is written whole, and its length is then subtracted
                        // from pendingBytes.
                        byte[] data = transport.writeQueue.take();
                        // Compared by reference: only poisonBytes itself ends the loop, never
                        // another array with equal content.
                        if (data == UdpTransport.poisonBytes) {
                            break;
                        }
                        long start = SystemClock.elapsedRealtime();
                        file.write(data);
                        long cost = SystemClock.elapsedRealtime() - start;
                        transport.pendingBytes.addAndGet(-data.length);
                        // The write time sets bufferLimit: 80 ms or more sets 8388608 (8 MiB),
                        // under 40 ms sets 0, and 40 to 79 ms leaves it unchanged. For example, a
                        // 50 ms write keeps the previous limit.
                        if (cost >= 80) {
                            transport.bufferLimit = 8388608;
                        } else if (cost < 40) {
                            transport.bufferLimit = 0;
                        }
                    }
                    // Sync runs only once poisonBytes ends the loop; an exception skips it, but
                    // the file is still closed.
                    try { file.getFD().sync(); } catch (Exception ig) {}
                } catch (Exception e) {
                    // Errors are logged only while the transport is still running; an error after
                    // it stops is silent.
                    if (transport.running) {
                        Log.d("LORRALIA_UDP", "writeLoop error", e);
                    }
                } finally {
                    // 无论成败都关闭文件句柄
                    try { file.close(); } catch (Exception ig) {}
                }
                break;
            }
            case 19: {
                // 把消息转发给监听者（若有）
                UdpTransport transport = (UdpTransport) this.target;
                String message = (String) this.arg;
                TransferErrorDispatcher listener = transport.session;
                // A transport with no session drops the message.
                if (listener != null) listener.dispatchError(message);
                break;
            }
            // Kinds 20 and 21 both pass arg as an error message to the target dispatcher.
            case 20:
                ((TransferErrorDispatcher) this.target).dispatchError((String) this.arg);
                break;
            case 21:
                ((TransferErrorDispatcher) this.target).dispatchError((String) this.arg);
                break;
            // Replies success with arg as given, through the result field of the target
            // ResultReply.
            case 22:
                ((ResultReply) ((ResultReply) this.target).result).success(this.arg);
                break;
            case 23:{
                // 以成功结果回复
                MethodResult result = (MethodResult) this.target;
                Map reply = (Map) this.arg;
                OpusWavUtil.checkParameterIsNotNull(result, "$result");
                OpusWavUtil.checkParameterIsNotNull(reply, "$r");
                ((ResultReply) result).success(reply);
                break;
            }
            // 以 decode_error 回复
            case 24:{
                MethodResult result = (MethodResult) this.target;
                Exception error = (Exception) this.arg;
                OpusWavUtil.checkParameterIsNotNull(result, "$result");
                OpusWavUtil.checkParameterIsNotNull(error, "$e");
                // The reply uses the code decode_error, the exception message (possibly null) as
                // the message, and no details.
                String localizedMessage = error.getMessage();
                ((ResultReply) result).error("decode_error", localizedMessage, null);
                break;
            }
            case 25: {
                // 连接后检查设备是否提供 LORRALIA 服务或特征，不支持则上报连接失败并断开
                NewGenBleController bridge = (NewGenBleController) this.target;
                String address = (String) this.arg;
                OpusWavUtil.checkParameterIsNotNull(bridge, "this$0");
                OpusWavUtil.checkParameterIsNotNull(address, "$address");
                // The check runs only when the manager reports connected and the bridge has
                // already sent its connected notice; otherwise the task does nothing.
                if (NewGenBleController.getBleManager().isConnected() && bridge.getConnectedNotified()) {
                    List<BluetoothGattService> list = null;
                    try {
                        BluetoothGatt r = NewGenBleController.getGatt();
                        if (r != null) {
                            list = r.getServices();
                        }
                    } catch (Exception e) {
                    }
                    // Exceptions while reading the services are swallowed and leave list null. A
                    // null or empty list only logs and skips the check, so the device is not
                    // rejected.
                    if (list == null || list.isEmpty()) {
                        bridge.appendLog("unsupported check skipped: services empty ".concat(address));
                    } else {
                        // The gatt is fetched and its services read again; if gatt is null by now,
                        // ok stays false and the device is rejected.
                        BluetoothGatt gatt = NewGenBleController.getGatt();
                        boolean ok = false;
                        if (gatt != null) {
                            List<BluetoothGattService> services = null;
                            try {
                                services = gatt.getServices();
                            } catch (Exception e) {
                            }
                            if (services != null && !services.isEmpty()) {
                                for (BluetoothGattService service : services) {
                                    String serviceUuid = service.getUuid().toString().toLowerCase(Locale.ROOT);
                                    // Matching is by substring of the lowercase UUID string, so
                                    // any of the four fragments anywhere in the UUID counts.
                                    if (TextMatch.contains(serviceUuid, "0011202a") || TextMatch.contains(serviceUuid, "0011203a")
                                            || TextMatch.contains(serviceUuid, "ae02") || TextMatch.contains(serviceUuid, "ae03")) {
                                        ok = true;
                                        break;
                                    }
                                    // 服务本身不匹配时再看它的特征
                                    try {
                                        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                                        // An exception while reading characteristics is swallowed,
                                        // so that service counts as no match and the loop moves
                                        // on.
                                        for (BluetoothGattCharacteristic characteristic : characteristics) {
                                            String charUuid = characteristic.getUuid().toString().toLowerCase(Locale.ROOT);
                                            if (TextMatch.contains(charUuid, "0011202a") || TextMatch.contains(charUuid, "0011203a")
                                                    || TextMatch.contains(charUuid, "ae02") || TextMatch.contains(charUuid, "ae03")) {
                                                ok = true;
                                                break;
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                    // The inner break exits only the characteristic loop, and this
                                    // check ends the service loop as well.
                                    if (ok) {
                                        break;
                                    }
                                }
                            }
                        }
                        if (!ok) {
                            // On rejection the branch logs the address with a GATT dump, sends
                            // connect_failed with the address and a fixed reason text, then
                            // releases the connection.
                            bridge.appendLog("unsupported device: no LORRALIA service " + address + "\n" + NewGenBleController.dumpGattState());
                            bridge.dispatchEvent("connect_failed", MapsKt.mapOf(new Pair("address", address), new Pair("reason", "\u8be5\u8bbe\u5907\u4e0d\u652f\u6301\u5f53\u524d\u5f55\u97f3\u534f\u8bae\uff08\u672a\u53d1\u73b0 LORRALIA \u670d\u52a1\uff09\uff0c\u8bf7\u786e\u8ba4\u8fde\u63a5\u7684\u662f\u5f55\u97f3\u8c46")));
                            bridge.releaseConnection();
                        }
                    }
                }
                break;
            }
            case 26: {
                TaskSlot slot = (TaskSlot) this.target;
                TaskEntry entry = (TaskEntry) this.arg;
                // onStart runs before the entry is stored in the slot, and onUpdate runs after, so
                // onUpdate sees the new entry.
                entry.onStart.run();
                slot.entry = entry;
                slot.onUpdate.run();
                break;
            }
            case 27:{
                // 把任务移入运行集合；其来源不活跃时移除按键登记，然后刷新它和之前运行中的任务
                TaskRegistry registry = (TaskRegistry) this.target;
                TaskSlot slot = (TaskSlot) this.arg;
                // Every registry change and refresh in this branch runs under the registry's lock.
                synchronized (registry) {
                    // The running set is copied before slot is added, so the loop below refreshes
                    // only tasks that were already running; slot is refreshed separately.
                    HashSet previouslyRunning = new HashSet(registry.running);
                    registry.pending.remove(slot);
                    registry.running.add(slot);
                    boolean active = false;
                    TaskEntry entry = slot.entry;
                    if (entry != null) {
                        Dispatcher dispatcher = entry.dispatcher;
                        // The entry counts as active only if it has a dispatcher whose owner
                        // reports active; no entry or no dispatcher counts as inactive.
                        active = dispatcher != null && ((TaskSource) dispatcher.owner).isActive();
                    }
                    if (!active) {
                        TaskEntry current = slot.entry;
                        // An inactive entry with a non-null key has that key removed from byKey; a
                        // null key leaves byKey untouched.
                        if ((current != null ? current.key() : null) != null) {
                            Map byKey = registry.byKey;
                            TaskEntry latest = slot.entry;
                            byKey.remove(latest != null ? latest.key() : null);
                        }
                    }
                    registry.refresh(slot);
                    Iterator iterator = previouslyRunning.iterator();
                    while (iterator.hasNext()) {
                        registry.refresh((TaskSlot) iterator.next());
                    }
                }
                break;
            }
            default:
                // Any kind without its own branch casts target to ListRelay and arg to List, then
                // delivers the list.
                ListRelay relay = (ListRelay) this.target;
                List items = (List) this.arg;
                relay.target.deliver(items);
        }

    }
}
