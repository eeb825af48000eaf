/*
 * Wraps the shared LORRALIABleManager singleton for one Android context: it initializes the SDK
 * once, registers an SdkCallback, and tracks connection progress in plain and volatile flags. It
 * also turns device and file objects into maps for listeners and keeps a bounded, timestamped
 * in-memory log that exportLog writes out behind a header of current state. Events and delayed
 * follow-up work (CompleteNotifier, SyncTask, ConnectedCheckTask, FetchRetryTask) are posted on
 * one main-looper Handler, and each gets this controller back. onProtocolReady marks the handshake
 * done and, only on the first call after a release, dispatches "connected" and schedules checks.
 * releaseConnection clears those flags so the next handshake notifies again.
 */
package app.ble2

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.lorralia.blesdk.LORRALIABleDevice
import com.lorralia.blesdk.LORRALIABleFile
import com.lorralia.blesdk.LORRALIABleManager

import app.ble.CompleteNotifier
import app.bridge.BleConfig
import app.bridge.BleListener
import app.result.ResultCallback
import app.retry.FetchRetryTask
import app.todo.SyncTask

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.LinkedList
import java.util.Locale

/**
 * 录音豆 BLE 控制器
 *
 * 通过 LORRALIABleManager SDK 完成初始化、连接状态管理、文件列表拉取与日志导出。
 */
class NewGenBleController(
    private val context: Context,
    config: BleConfig
) {
    var listener: BleListener? = null

    /**
     * Volatile so that a value written on another thread is seen when exportLog writes its header.
     */
    @Volatile var scanGeneration = 0

    /**
     * Holds at most 800 lines, trimmed in appendLog; every read and write happens inside
     * synchronized(logBuffer).
     */
    private val logBuffer = ArrayDeque<String>()
    /**
     * SimpleDateFormat keeps mutable state, and this instance is used only inside the logBuffer
     * lock in appendLog.
     */
    private val logTimeFormat = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    // ========================================================================
    // 状态管理
    // ========================================================================

     var sdkInitialized = false
     /**
      * Set only in initSdk, where it guards setCallback so this controller registers one
      * SdkCallback.
      */
     var callbackRegistered = false
     @Volatile var connecting = false
     var gattConnected = false
     /**
      * One-shot guard for the "connected" event; only releaseConnection sets it back to false.
      */
     var connectedNotified = false
     /**
      * Commands pass ensureProtocolReady only when this is true and the manager also reports
      * isConnected.
      */
     @Volatile var protocolReady = false   // 录音协议握手完成
     /**
      * cancelPendingTask can remove a runnable from the handler only if it was stored here when
      * posted.
      */
     var pendingTask: Runnable? = null
     /**
      * Makes scheduleProtocolChecks post its pair of tasks once per connection, until
      * releaseConnection resets it.
      */
     var syncScheduled = false

     var scanRestarts = 0
     @Volatile var lastActivity = 0L

    // ========================================================================
    // 公共 API
    // ========================================================================

    fun dispatchEvent(event: String, data: Map<String, Any?>) {
        // Delivery happens later on the main thread, in post order, so this call returns before
        // any listener runs.
        handler.post(CompleteNotifier(this, event, data, 16))
    }

    /**
     * Returns true only when the link is up and the handshake is done. Otherwise it logs and calls
     * callback.error with "not_connected" if the manager reports no connection, or
     * "protocol_not_ready" if it is connected but the handshake has not completed.
     */
    fun ensureProtocolReady(callback: ResultCallback): Boolean {
        if (getBleManager().isConnected && protocolReady) return true
        val msg = if (!getBleManager().isConnected) "设备未连接，请重新连接录音豆" else  "设备未完成录音协议握手，可能不是录音豆，请重新扫描连接"
        Log.w("NewGenBle", "command rejected: $msg")
        appendLog("command rejected: $msg")
        val code = if (getBleManager().isConnected) "protocol_not_ready" else "not_connected"
        callback.error(code, msg, null)
        return false
    }

    /**
     * 协议就绪后仅通知一次 connected 事件，并安排后续检查
     */
    fun onProtocolReady(device: LORRALIABleDevice?) {
        // Set before the guard, so repeated calls still mark the protocol ready without sending a
        // second event.
        protocolReady = true
        if (!connectedNotified) {
            connectedNotified = true
            appendLog("protocol ready -> connected")
            // Uses the manager's connectedDevice when no device is passed; if both are null,
            // buildDeviceMap returns null and "device" maps to null.
            val deviceMap = buildDeviceMap(device ?: getBleManager().connectedDevice)
            dispatchEvent("connected", mapOf("device" to deviceMap))
            // immediate=true means the sync task runs after 300 ms and the connected check after
            // 700 ms.
            scheduleProtocolChecks(true)
        }
    }

    /**
     * 初始化 SDK
     */
    fun initSdk() {
        // Makes the method idempotent: init runs only on the first call, with the application
        // context so the SDK does not hold an Activity.
        if (sdkInitialized) return
        getBleManager().init(context.applicationContext)
        sdkInitialized = true
        if (!callbackRegistered) {
            callbackRegistered = true
            getBleManager().setCallback(SdkCallback(this))
        }
        Log.d("NewGenBle", "sdk initialized")
    }

    /**
     * Returns the absolute path of the written file, or "" if anything in creating the directory
     * or writing fails.
     */
    fun exportLog(): String {
        return try {
            val dir = File(context.getExternalFilesDir(null), "newble_logs")
            if (!dir.exists()) dir.mkdirs()
            val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val file = File(dir, "newble_$ts.txt")
            val header = buildString {
                appendLine("NewGenBle log")
                appendLine("android=${Build.VERSION.SDK_INT}")
                appendLine("bluetoothEnabled=${isBluetoothEnabled()}")
                appendLine("scanPermission=${hasScanPermission()} connectPermission=${Build.VERSION.SDK_INT < Build.VERSION_CODES.S || context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED}")
                appendLine("connected=${getBleManager().isConnected} connecting=$connecting gattConnected=$gattConnected")
                appendLine("scanned=${scannedDevices.size} scanRestarts=$scanRestarts scanGeneration=$scanGeneration")
                appendLine("protocolReady=$protocolReady")
                // Each SDK accessor is wrapped on its own, so one failing property prints null
                // instead of aborting the export.
                appendLine("device=${try { getBleManager().connectedDevice?.address } catch (_: Throwable) { null }}")
                appendLine("battery=${try { getBleManager().connectedDevice?.battery } catch (_: Throwable) { null }}")
                appendLine("fileListSize=${try { getBleManager().connectedDevice?.fileList?.size } catch (_: Throwable) { null }}")
                appendLine("gatt:")
                appendLine(app.ble2.NewGenBleController.dumpGattState())
                appendLine("----")
            }
            // The buffer is joined under its lock so appendLog cannot change it during iteration;
            // the header and log body are written as one UTF-8 text.
            file.writeText(header + synchronized(logBuffer) { logBuffer.joinToString("\n") }, Charsets.UTF_8)
            file.absolutePath
        } catch (e: Exception) {
            Log.e("NewGenBle", "export log failed", e)
            ""
        }
    }

    /**
     * BLUETOOTH_SCAN is a runtime permission only from Android 12 (API S), so older versions count
     * as granted.
     */
    fun hasScanPermission(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Returns false when the service is missing, the adapter is null or disabled, or the lookup
     * throws.
     */
    fun isBluetoothEnabled(): Boolean {
        return try {
            val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? android.bluetooth.BluetoothManager
            manager?.adapter?.isEnabled == true
        } catch (_: Exception) {
            false
        }
    }

    fun appendLog(message: String) {
        synchronized(logBuffer) {
            logBuffer.addLast(logTimeFormat.format(Date()) + " " + message)
            // For example, the 801st entry evicts the oldest one, so only the newest 800 lines
            // remain.
            while (logBuffer.size > 800) logBuffer.removeFirst()
        }
    }

    fun cancelPendingTask() {
        pendingTask?.let { handler.removeCallbacks(it) }
        pendingTask = null
    }

    /**
     * 断开连接并释放资源
     */
    fun releaseConnection() {
        // Cancels the queued task and clears flags before disconnecting, so a late task sees a
        // released state and a new handshake can notify again.
        cancelPendingTask()
        connecting = false
        gattConnected = false
        protocolReady = false
        connectedNotified = false
        syncScheduled = false
        try {
            appendLog("local disconnect requested")
            // A failing disconnect is only logged; the local flags are already cleared either way.
            getBleManager().disconnect()
        } catch (e: Exception) {
            Log.e("NewGenBle", "release connection failed", e)
        }
        appendLog("connection released")
    }

    /**
     * Returns silently if the device is not connected or fetchFileList throws. Otherwise, while
     * attempt is below 2, it posts a FetchRetryTask after 2500 ms with attempt, limit 2 and start
     * time. For example, attempt=2 sends the command and posts nothing.
     */
    fun fetchFileListWithRetry(attempt: Int){
        if (!getBleManager().isConnected) return
        val startedAt = System.currentTimeMillis()
        appendLog("cmd fetchFileList attempt=$attempt")
        try {
            getBleManager().fetchFileList()
        } catch (e: Exception) {
            Log.e("NewGenBle", "fetchFileList failed", e)
            return
        }
        if (attempt >= 2) return
        handler.postDelayed(FetchRetryTask(attempt, 2, startedAt, this), 2500L)
    }

    fun findDevice(address: String): LORRALIABleDevice? {
        // Devices from the scan cache come first. Any other address is wrapped from the adapter
        // with rssi 0 and an empty name if unknown; an invalid address or a missing adapter yields
        // null.
        scannedDevices[address]?.let { return it }
        return try {
            val adapter= (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            val device = adapter?.getRemoteDevice(address) ?: return null
            LORRALIABleDevice(device, 0, device.name ?: "")
        } catch (_: Exception) { null }
    }

    /**
     * If any getter throws, it falls back to a map with the same keys and zero or empty values, so
     * consumers always see one shape.
     */
    fun buildFileMap(file: LORRALIABleFile): Map<String, Any?> {
        return try {
            mapOf(
                "name" to file.fileName,
                "size" to file.fileSize,
                "sizeStr" to file.fileSizeStr,
                "createTime" to file.createTime,
                "durationSec" to file.durationSec,
                "durationStr" to file.durationStr,
                "downloaded" to getBleManager().isDownloaded(file.fileName),
                "localPath" to getBleManager().getLocalPath(file.fileName)
            )
        } catch (e: Exception) {
            Log.e("NewGenBle", "fileMap failed: ${file.fileName}", e)
            mapOf(
                "name" to (try { file.fileName } catch (_: Throwable) { "" }),
                "size" to 0L,
                "sizeStr" to "",
                "createTime" to "",
                "durationSec" to 0,
                "durationStr" to "",
                "downloaded" to false,
                "localPath" to ""
            )
        }
    }

    // ========================================================================
    // 工具方法
    // ========================================================================

    fun scheduleProtocolChecks(immediate: Boolean){
        // Example: immediate=false posts SyncTask(1, 500) at 3000 ms and ConnectedCheckTask(0) at
        // 3500 ms; a second call before release does nothing.
        if (syncScheduled) return
        syncScheduled = true
        val syncDelay = if (immediate) 300L else 3000L
        val checkDelay = if (immediate) 700L else 3500L
        handler.postDelayed(SyncTask(1, if (immediate) 400L else 500L, this), syncDelay)
        handler.postDelayed(ConnectedCheckTask(0, this), checkDelay)
    }

    // 全局状态
     val handler = Handler(Looper.getMainLooper())
     /**
      * Keyed by address in insertion order; findDevice checks it before asking the adapter.
      */
     val scannedDevices = LinkedHashMap<String, LORRALIABleDevice>()

    companion object {
        // ====================================================================
        // 核心依赖
        // ====================================================================

        @JvmStatic fun getBleManager(): LORRALIABleManager = LORRALIABleManager.getInstance()

        // Null when the field is missing, inaccessible, or not a BluetoothGatt.
        @JvmStatic fun getGatt(): BluetoothGatt? = readSdkField("gatt") as? BluetoothGatt

        // 通过反射读取 SDK 内部的公开字段，用于诊断
        private fun readSdkField(name: String): Any? =
            try { getBleManager().javaClass.getField(name).get(getBleManager()) } catch (e: Exception) { null }

        // If the full read throws, it returns only name, address and rssi, each with its own
        // fallback of "" or 0.
        fun buildDeviceMap(device: LORRALIABleDevice?): Map<String, Any?>? {
            device ?: return null
            return try {
                mapOf(
                    "name" to device.name,
                    "address" to device.address,
                    "rssi" to device.rssi,
                    "battery" to device.battery,
                    "storageUsed" to device.storageUsed,
                    "storageTotal" to device.storageTotal,
                    "storageStr" to device.storageStr,
                    "firmware" to device.firmwareVersion,
                    "sn" to device.sn,
                    "deviceType" to device.deviceType,
                    "chipType" to device.chipType,
                    "audioFormat" to device.audioFormat,
                    "recording" to device.isRecording,
                    "paused" to device.isPaused,
                    "charging" to device.isCharging,
                    "recordDuration" to device.recordDuration,
                    "recordingFileName" to device.recordingFileName,
                    "supportsWifi" to device.supportsWifiFastTransfer()
                )
            } catch (e: Exception) {
                Log.e("NewGenBle", "deviceMap failed", e)
                mapOf(
                    "name" to (try { device.name } catch (_: Throwable) { "" }),
                    "address" to (try { device.address } catch (_: Throwable) { "" }),
                    "rssi" to try { device.rssi } catch (_: Throwable) { 0 }
                )
            }
        }

        // 汇总 SDK 内部状态与 GATT 服务/特征，用于日志导出
        @JvmStatic fun dumpGattState(): String = buildString {
            // Reflected SDK fields are shown as raw values or as presence checks; services default
            // to an empty list when there is no GATT or reading them throws.
            val g = getGatt()
            val services = try { g?.services } catch (_: Exception) { null } ?: emptyList()
            append("gatt=").append(g != null)
            append(" isConnected=").append(getBleManager().isConnected)
            append(" connectingFlag=").append(app.ble2.NewGenBleController.readSdkField("connecting"))
            append(" waitSync=").append(app.ble2.NewGenBleController.readSdkField("awaitingTimeSync"))
            append(" writeBusy=").append(app.ble2.NewGenBleController.readSdkField("writeBusy"))
            append(" writeRetry=").append(app.ble2.NewGenBleController.readSdkField("writeRetries"))
            append(" writeQueue=").append((app.ble2.NewGenBleController.readSdkField("writeQueue") as? LinkedList<*>)?.size)
            append(" tx=").append(app.ble2.NewGenBleController.readSdkField("commandChar") != null)
            append(" rx=").append(app.ble2.NewGenBleController.readSdkField("indicateChar") != null)
            append(" audio=").append(app.ble2.NewGenBleController.readSdkField("otaFallbackChar") != null)
            append(" record=").append(app.ble2.NewGenBleController.readSdkField("dataChar") != null)
            append(" ota=").append(app.ble2.NewGenBleController.readSdkField("otaChar") != null)
            append(" telink=").append(app.ble2.NewGenBleController.readSdkField("telinkChar") != null)
                .append('/')
                .append(app.ble2.NewGenBleController.readSdkField("telinkNotifyChar") != null)
            append(" services=").append(services.size)
            for (s in services) {
                append("\n  S ").append(s.uuid)
                // A characteristic list that throws is skipped for that service only, so later
                // services are still listed.
                try {
                    for (c in s.characteristics) {
                        // props is the standard GATT property bitmask in hex; for example 0x12
                        // means read (0x02) plus notify (0x10).
                        append("\n    C ").append(c.uuid)
                            .append(" props=0x").append(Integer.toHexString(c.properties))
                    }
                } catch (_: Exception) {}
            }
        }

    }
}
