/*
 * Connects the Flutter side to the BLE recorder SDK and its helpers. configureFlutterEngine builds
 * the controller, the method-call handler, the event channel and the Bluetooth plugin, and it must
 * run before any call or permission result arrives. onMethodCall dispatches each call by name.
 * Most jobs answer true as soon as they start, and their outcome reaches Dart later as controller
 * events, through whichever event sink is listening. Missing arguments end up as invalid_argument
 * replies through one catch. Only Opus decoding runs on its own thread, and it answers its call
 * later through the main-thread handler.
 */
package com.recordingcard.recording_card;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import app.ble.DispatchTask;
import app.ble2.NewGenBleController;
import app.bluetooth.BluetoothPlugin;
import app.bridge.BleConfig;
import kotlin.collections.MapsKt;
import app.opus.OpusWavUtil;
import app.todo.TodoSyncHelper;

import com.lorralia.blesdk.LORRALIABleDevice;
import com.lorralia.blesdk.LORRALIABleFile;
import com.lorralia.blesdk.LORRALIABleManager;
import com.lorralia.blesdk.ota.OTACallback;
import com.lorralia.blesdk.ota.OTARequest;
import com.lorralia.blesdk.ota.OTAResponse;
import com.lorralia.blesdk.wifi.LORRALIAWifiTransferCallback;
import com.lorralia.blesdk.wifi.LORRALIAWifiTransferManager;
import com.lorralia.blesdk.wifi.LORRALIAWifiTransferPhase;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;

import reply.ResultReply;

import kotlin.Pair;

/**
 * The app's start: registers the app's method channel, one method per job, the event channel
 * that carries the BLE controller's events, and the Bluetooth plugin.
 */
public class MainActivity extends FlutterActivity {
    /**
     * These names must match the channel names on the Dart side exactly.
     */
    public static final String CHANNEL = "recording_card/app";
    public static final String EVENTS = "recording_card/events";

    /**
     * Created in configureFlutterEngine; every method case and every event forwarder shares this
     * one instance.
     */
    public NewGenBleController controller;
    /**
     * Besides being added to the engine, it gets the activity's permission results forwarded to
     * it.
     */
    public BluetoothPlugin bluetoothPlugin;
    /**
     * Bound to the main looper so that decode results posted from the worker thread are answered
     * on the platform thread, which Flutter requires for method results.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        controller = new NewGenBleController(getApplicationContext(), new BleConfig());
        new MethodChannel(flutterEngine.getDartExecutor(), CHANNEL).setMethodCallHandler(this::onMethodCall);
        new EventChannel(flutterEngine.getDartExecutor(), EVENTS).setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                // Each controller event reaches Dart as a map with the two keys event and data.
                controller.setListener((event, data) -> {
                    events.success(MapsKt.mapOf(new Pair("event", event), new Pair("data", data)));
                });
            }

            @Override
            public void onCancel(Object arguments) {
                // Clearing the listener stops controller events from being sent to a sink that
                // Dart has closed.
                controller.setListener(null);
            }
        });
        bluetoothPlugin = new BluetoothPlugin();
        // Gives the plugin this activity before the plugin is added to the engine.
        bluetoothPlugin.activityBinding = new BluetoothPlugin.ActivityBinding(this);
        flutterEngine.getPlugins().add(bluetoothPlugin);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // bluetoothPlugin is only assigned in configureFlutterEngine, so this forwarding relies on
        // that method having run first.
        bluetoothPlugin.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void onMethodCall(MethodCall call, MethodChannel.Result engineResult) {
        // The engine result is wrapped once, and every branch below answers through this wrapper.
        ResultReply result = new ResultReply(engineResult);
        try {
            switch (call.method) {
                case "init":
                    controller.initSdk();
                    result.success(true);
                    break;
                case "startScan":
                    // Without scan permission the call ends with an error, and no scan is started
                    // and the device list is not cleared.
                    if (!controller.hasScanPermission()) {
                        result.error("permission_denied", "scan permission not granted", null);
                        break;
                    }
                    // Empties the controller's scanned-device list before the new scan starts.
                    controller.getScannedDevices().clear();
                    LORRALIABleManager.getInstance().startScan();
                    result.success(true);
                    break;
                case "stopScan":
                    LORRALIABleManager.getInstance().stopScan();
                    result.success(true);
                    break;
                case "connect": {
                    // Connected is reported later, as the connected event.
                    String address = required(call, "address");
                    // A null from findDevice ends the call with device_not_found, and no connect
                    // attempt is made.
                    LORRALIABleDevice device = controller.findDevice(address);
                    if (device == null) {
                        result.error("device_not_found", "no device " + address, null);
                        break;
                    }
                    // The connecting flag is set before the SDK connect call is made.
                    controller.setConnecting(true);
                    controller.appendLog("connect " + address);
                    LORRALIABleManager.getInstance().connect(device);
                    result.success(true);
                    break;
                }
                case "disconnect":
                    controller.releaseConnection();
                    result.success(true);
                    break;
                case "fileList":
                    // The list itself arrives as a file_list event.
                    if (controller.ensureProtocolReady(result)) {
                        // The result is handed to ensureProtocolReady; when it returns false, this
                        // case sends no reply of its own.
                        controller.fetchFileListWithRetry(1);
                        result.success(true);
                    }
                    break;
                case "download": {
                    // One file of the list over BLE; it arrives as download_progress and download_complete events.
                    if (!controller.ensureProtocolReady(result)) break;
                    // The name is read only after the protocol check, so a call with no name to an
                    // unready device gets the protocol answer rather than invalid_argument.
                    String name = required(call, "name");
                    LORRALIABleFile file = fileNamed(name);
                    if (file == null) {
                        result.error("file_not_found", "no file " + name, null);
                        break;
                    }
                    // A reply of true only means the transfer was started.
                    LORRALIABleManager.getInstance().startSyncFile(file);
                    result.success(true);
                    break;
                }
                case "wifiTransfer":
                    if (controller.ensureProtocolReady(result)) {
                        // A missing name throws IllegalArgumentException from inside this if, and
                        // the catch at the end of onMethodCall answers it.
                        wifiTransfer(required(call, "name"), result);
                    }
                    break;
                case "otaUpdate":
                    if (controller.ensureProtocolReady(result)) {
                        otaUpdate(call, result);
                    }
                    break;
                case "exportLog":
                    result.success(controller.exportLog());
                    break;
                case "decodeOpus":
                    // deviceType is read as Integer and unboxed to int, while sampleRate may be
                    // null. This case sends no reply here; decodeOpus answers later.
                    decodeOpus(required(call, "path"), required(call, "deviceType"), call.argument("sampleRate"), result);
                    break;
                case "getVersionInfo":
                    result.success(OpusWavUtil.getVersionInfo(this));
                    break;
                case "installApk":
                    // Replies true once installApk returns, without waiting for any install
                    // outcome.
                    OpusWavUtil.installApk(this, required(call, "path"));
                    result.success(true);
                    break;
                case "saveTodoSyncConfig":
                    // Both arguments are read before saveSyncConfig is called, so if either is
                    // missing nothing is saved and no check is scheduled.
                    TodoSyncHelper.INSTANCE.saveSyncConfig(this, required(call, "token"), required(call, "baseUrl"));
                    TodoSyncHelper.INSTANCE.scheduleNextCheck(this);
                    result.success(true);
                    break;
                default:
                    // Any unknown method name gets the standard not-implemented reply.
                    result.notImplemented();
            }
        } catch (IllegalArgumentException e) {
            // Reached when required finds a key missing, and also when any callee in the switch
            // throws IllegalArgumentException.
            result.error("invalid_argument", e.getMessage(), null);
        } catch (PackageManager.NameNotFoundException e) {
            // NameNotFoundException is a checked exception that some call in this switch declares;
            // it is answered as version_error.
            result.error("version_error", e.getMessage(), null);
        }
    }

    /**
     * The value is cast, unchecked, to whatever T the caller's context infers; only null is
     * rejected here.
     */
    private static <T> T required(MethodCall call, String key) {
        T value = call.argument(key);
        if (value == null) {
            throw new IllegalArgumentException("missing argument: " + key);
        }
        return value;
    }

    /** The file of the connected device's list with that name, or null. */
    private static LORRALIABleFile fileNamed(String name) {
        // The loop never breaks, so with duplicate names the last match wins; with no match the
        // method returns null.
        LORRALIABleFile file = null;
        for (LORRALIABleFile f : LORRALIABleManager.getInstance().connectedDevice.fileList) {
            if (f.getFileName().equals(name)) file = f;
        }
        return file;
    }

    /**
     * Fetches one file of the connected device's list over its Wi-Fi, into the folder the BLE
     * download uses; how it goes arrives as wifi_* events.
     */
    private void wifiTransfer(String name, ResultReply result) {
        LORRALIABleManager ble = LORRALIABleManager.getInstance();
        LORRALIABleFile file = fileNamed(name);
        if (file == null) {
            result.error("file_not_found", "no file " + name, null);
            return;
        }
        // Each call replaces the SDK manager's wifiManager with a new one before the transfer
        // starts.
        ble.wifiManager = new LORRALIAWifiTransferManager(this);
        // The target folder is the parent of the BLE local path: if getLocalPath gives rec/a.opus,
        // the file is written into rec.
        ble.wifiManager.start(file, new File(ble.getLocalPath(name)).getParentFile(), new LORRALIAWifiTransferCallback() {
            @Override
            public void onProgress(double progress, long receivedBytes, double speed) {
                controller.dispatchEvent("wifi_progress", MapsKt.mapOf(new Pair("progress", progress),
                        new Pair("receivedBytes", receivedBytes), new Pair("speed", speed)));
            }

            @Override
            public void onComplete(LORRALIABleFile done, String filePath) {
                controller.dispatchEvent("wifi_complete", MapsKt.mapOf(new Pair("name", done.getFileName()),
                        new Pair("localPath", filePath)));
            }

            @Override
            public void onFailed(LORRALIABleFile failed, String error) {
                controller.dispatchEvent("wifi_failed", MapsKt.mapOf(new Pair("name", failed.getFileName()),
                        new Pair("error", error)));
            }

            @Override
            public void onPhaseChanged(LORRALIAWifiTransferPhase phase, String hint) {
                controller.dispatchEvent("wifi_phase", MapsKt.mapOf(new Pair("phase", phase.name()),
                        new Pair("hint", hint)));
            }
        });
        // true only means the transfer started; its outcome comes solely through the wifi_ events.
        result.success(true);
    }

    /**
     * Updates the connected device's firmware from "url" (with optional "md5" and "version") or
     * from the local file "path"; how it goes arrives as ota_* events.
     */
    private void otaUpdate(MethodCall call, ResultReply result) {
        LORRALIABleManager ble = LORRALIABleManager.getInstance();
        // The connected device's MAC goes into either form of the request.
        String mac = ble.connectedDevice.device.getAddress();
        String url = call.argument("url");
        // When url is absent, path becomes required, so a call with neither throws
        // IllegalArgumentException, which is answered as invalid_argument. The String cast picks
        // File's String constructor for the generic value.
        OTARequest request = url != null ? OTARequest.fromUrl(url, mac, call.argument("md5"), call.argument("version"))
                : OTARequest.fromFile(new File((String) required(call, "path")), mac);
        ble.startOta(request, new OTACallback() {
            @Override
            public void onDownloadProgress(int progress, long downloaded, long total) {
                controller.dispatchEvent("ota_download_progress", MapsKt.mapOf(new Pair("progress", progress),
                        new Pair("downloaded", downloaded), new Pair("total", total)));
            }

            @Override
            public void onDownloadComplete(String filePath) {
                controller.dispatchEvent("ota_download_complete", MapsKt.mapOf(new Pair("filePath", filePath)));
            }

            @Override
            public void onTransferProgress(int progress) {
                controller.dispatchEvent("ota_progress", MapsKt.mapOf(new Pair("progress", progress)));
            }

            @Override
            public void onStatusChanged(OTAResponse response) {
                // status and errorCode are sent as enum names, and progress as it comes.
                controller.dispatchEvent("ota_status", MapsKt.mapOf(new Pair("status", response.getStatus().name()),
                        new Pair("progress", response.getProgress()),
                        new Pair("errorCode", response.getErrorCode().name())));
            }

            @Override
            public void onSuccess() {
                // The success event carries an empty map as its data.
                controller.dispatchEvent("ota_success", MapsKt.mapOf());
            }

            @Override
            public void onFailed(OTAResponse.ErrorCode errorCode, String message) {
                controller.dispatchEvent("ota_failed", MapsKt.mapOf(new Pair("errorCode", errorCode.name()),
                        new Pair("message", message)));
            }
        });
        // Replies true once the OTA has started; success or failure arrives only as ota_success or
        // ota_failed.
        result.success(true);
    }

    /**
     * Decodes off the main thread; the reply is posted back to it as a map holding the WAV path
     * (kind 23), or as decode_error (kind 24) when no WAV passed validation.
     */
    private void decodeOpus(String path, int deviceType, Integer sampleRate, ResultReply result) {
        // A new thread is started for each call, so a long decode never blocks the main thread.
        new Thread(() -> {
            try {
                // When sampleRate is absent it defaults to 16000.
                String wavPath = OpusWavUtil.decodeOpusToWav(path, deviceType, sampleRate != null ? sampleRate : 16000);
                if (wavPath == null) {
                    // A null path is turned into an exception so that it takes the same kind-24
                    // route as any decoder failure.
                    throw new IllegalStateException("no valid audio decoded from " + path);
                }
                mainHandler.post(new DispatchTask(23, result, MapsKt.mapOf(new Pair("wavPath", wavPath))));
            } catch (Exception e) {
                mainHandler.post(new DispatchTask(24, result, e));
            }
        }, "opus-decode").start();
    }
}
