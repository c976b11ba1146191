package reminders

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.torverix.popplayer.RecordingAlarmReceiver
import org.json.JSONObject

/*
 * Programme reminders, in the form RecordingAlarmReceiver reads them: the private prefs file
 * "football-programme-reminder", key = reminder id, value = JSON {start, end (epoch ms), title,
 * channel}; the alarm is a broadcast to RecordingAlarmReceiver with data
 * "football-programme-reminder:<id>", one per id.
 *   ReminderScheduler.add(ctx, id, start, end, title, channel)  store the reminder and schedule it
 *   ReminderScheduler.schedule(ctx, id, start, now)             (re)set its alarm at the start,
 *                                                              never earlier than now + 1 s
 */
object ReminderScheduler {
    const val FILE = "football-programme-reminder"

    @JvmStatic
    fun add(context: Context, id: String, start: Long, end: Long, title: String, channel: String) {
        val json = JSONObject().put("start", start).put("end", end).put("title", title).put("channel", channel)
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(id, json.toString()).commit()
        schedule(context, id, start, System.currentTimeMillis())
    }

    @JvmStatic
    fun schedule(context: Context, id: String, start: Long, now: Long) {
        val alarms = context.getSystemService(AlarmManager::class.java)
        val intent = Intent(context, RecordingAlarmReceiver::class.java).setData(Uri.fromParts(FILE, id, null))
        val pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val at = maxOf(start, now + 1_000)
        // Without the exact-alarm permission (API 31+) the reminder still comes, a little late.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms()) {
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
        } else {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
        }
    }
}
