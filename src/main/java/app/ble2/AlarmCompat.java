/*
 * Schedules a device-waking alarm at an exact wall-clock time given in epoch milliseconds.
 */
package app.ble2;

import android.app.AlarmManager;
import android.app.PendingIntent;

/** Exact wall-clock alarms that also fire in Doze (API 23). */
public final class AlarmCompat {
    private AlarmCompat() {
    }

    public static void setExactAlarm(AlarmManager am, long triggerAtMs, PendingIntent pi) {
        // RTC_WAKEUP measures triggerAtMs against System.currentTimeMillis and wakes the device to
        // send pi.
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pi);
    }
}
