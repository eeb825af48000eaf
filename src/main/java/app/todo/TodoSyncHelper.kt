package app.todo

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import app.ble2.AlarmCompat
import app.ble2.NotificationCompatHelper
import com.recordingcard.recording_card.MainActivity
import com.recordingcard.recording_card.TodoSyncReceiver
import org.json.JSONArray

object TodoSyncHelper {
    private const val PREFS_NAME = "todo_sync"
    private const val KEY_TOKEN = "token"
    /**
     * 15 × 60 × 1000 = 900000 ms; the Long suffix keeps the product a Long.
     */
    private const val AUTO_CHECK_DELAY_MS = 15 * 60 * 1000L

    @Volatile
    var lastKnownVersion: Int = -1

    @Volatile
    var cachedToken: String? = null

    fun saveSyncConfig(activity: MainActivity, token: String, baseUrl: String) {
        activity.getSharedPreferences(PREFS_NAME, 0)
            .edit()
            .putString(KEY_TOKEN, token)
            .putString("base_url", baseUrl.removeSuffix("/"))
            .putBoolean("enabled", true)
            .apply()
    }

    fun scheduleNextCheck(context: Context) {
        scheduleAlarm(context, AUTO_CHECK_DELAY_MS)
    }

    fun scheduleAlarm(context: Context, delayMs: Long) {
        val prefs = context.getSharedPreferences(PREFS_NAME, 0)
        // Nothing is scheduled unless sync is enabled and a non-blank token is stored. A missing
        // key reads as false or "".
        if (!prefs.getBoolean("enabled", false)) return
        val token = prefs.getString(KEY_TOKEN, "")
        if (token.isNullOrBlank()) return

        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, TodoSyncReceiver::class.java)
        // The request code is fixed at 1001, so every call yields the same PendingIntent and the
        // new alarm replaces any pending one instead of adding a second.
        val pi = PendingIntent.getBroadcast(
            context, 1001, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // This is wall-clock time, which matches RTC_WAKEUP below.
        val triggerAt = System.currentTimeMillis() + delayMs
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AlarmCompat.setExactAlarm(am, triggerAt, pi)
        } else {
            am.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pi)
        }
    }

    fun showTodoNotification(id: Int, context: Context, header: String, detail: String) {
        ensureNotificationChannel(context)
        val intent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("todo_id", id)
        }
        val pi = PendingIntent.getActivity(
            context, id, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val n = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompatHelper.newBuilder(context)
        } else {
            Notification.Builder(context)
        })
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(header)
            .setContentText(detail)
            .setStyle(Notification.BigTextStyle().bigText(detail))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()

        // Errors from notify are swallowed, so parsePendingTodos still records the id.
        try {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .notify(id, n)
        } catch (_: Exception) {
        }
    }

    fun ensureNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is built only when the lookup returns null, so later calls do nothing.
        if (NotificationCompatHelper.getChannel(manager) == null) {
            NotificationCompatHelper.prepareChannel()
            val channel = NotificationCompatHelper.createChannel()
            NotificationCompatHelper.configureChannel(channel)
            manager.createNotificationChannel(channel)
        }
    }

    fun fetchPendingNotify(baseUrl: String, token: String): String {
        val url = java.net.URL("$baseUrl/todos/pending-notify")
        val conn = url.openConnection() as java.net.HttpURLConnection
        return try {
            conn.connectTimeout = 10000
            conn.readTimeout = 15000
            conn.setRequestProperty("Authorization", "Bearer $token")
            val code = conn.responseCode
            // Any non-200 status throws, e.g. "HTTP 401". The finally block still disconnects.
            if (code != java.net.HttpURLConnection.HTTP_OK) throw IllegalStateException("HTTP $code")
            conn.inputStream.bufferedReader().readText()
        } finally {
            conn.disconnect()
        }
    }

    fun markNotified(baseUrl: String, token: String, kind: String, ids: List<Int>) {
        val url = java.net.URL("$baseUrl/todos/mark-notified")
        val conn = url.openConnection() as java.net.HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            conn.doOutput = true
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("Content-Type", "application/json")
            val idsJson = ids.joinToString(",")
            // ids [3, 7] with kind "new" give {"ids":[3,7],"kind":"new"}; an empty list gives
            // "ids":[].
            val payload = """{"ids":[$idsJson],"kind":"$kind"}"""
            conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
            // Reading responseCode sends the body and waits for the reply. The status is
            // discarded, so a non-200 answer raises nothing here.
            conn.responseCode
        } finally {
            conn.disconnect()
        }
    }

    /** 解析 pending-notify JSON 并触发通知，返回两种 kind 下的 id 列表 */
    fun parsePendingTodos(context: Context, json: String): Pair<List<Int>, List<Int>> {
        val arr = JSONArray(json)
        val newIds = mutableListOf<Int>()
        val remindIds = mutableListOf<Int>()
        for (i in 0 until arr.length()) {
            // Non-object entries are skipped. A missing id reads as 0, and missing strings read as
            // "". The notice is the title alone when detail is blank.
            val obj = arr.optJSONObject(i) ?: continue
            val id = obj.optInt("id")
            val title = obj.optString("title")
            val detail = obj.optString("detail")
            val notice = if (detail.isNullOrBlank()) title else "$title：$detail"
            val kinds = obj.optJSONArray("notify_kinds")
            if (kinds != null) {
                for (j in 0 until kinds.length()) {
                    when (kinds.optString(j)) {
                        "new" -> { newIds.add(id); showTodoNotification(id, context, "从录音中提取了新待办", notice) }
                        "remind" -> { remindIds.add(id); showTodoNotification(id, context, "待办到期提醒", notice) }
                    }
                }
            }
        }
        return Pair(newIds, remindIds)
    }

}
