package core

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.torverix.popplayer.RecordingAlarmReceiver
import org.json.JSONObject
import java.util.UUID

/*
 * The one store of scheduled recordings. Entries are JSON values keyed by id in the private prefs
 * file "football-recordings"; every method may be called from any thread.
 *   ReminderStore(ctx).save(entry)          add or replace an entry (producers, the recording)
 *   findById(id) / findRecording(id)        the SCHEDULED or RECORDING entry with that id, or null
 *   upcomingRecordings(notBefore)           SCHEDULED entries not ended by notBefore, by start
 *   canScheduleAlarms()                     whether exact alarms are allowed
 *   scheduleAlarm(entry, atMillis)          new alarmToken; exact alarm to RecordingAlarmReceiver
 *                                           with data "football-recording:<id>#<token>"
 *   ReminderStore.complete(store, entry)    DONE; ReminderStore.markMissed(store, entry): MISSED;
 *                                           both cancel the entry's alarm
 * Programme reminders (the guide) are kept by reminders.ReminderScheduler.
 */
class ReminderStore(context: Context) {
    private val context = context.applicationContext
    private val prefs = this.context.getSharedPreferences("football-recordings", Context.MODE_PRIVATE)
    private val alarms = this.context.getSystemService(AlarmManager::class.java)

    fun save(entry: ReminderEntry) {
        val json = JSONObject().put("id", entry.id).put("listId", entry.listId).put("streamId", entry.streamId)
            .put("title", entry.title).put("start", entry.startTime).put("end", entry.endTime)
            .put("token", entry.alarmToken).put("status", entry.status).put("file", entry.filePath)
        synchronized(LOCK) { prefs.edit().putString(entry.id, json.toString()).commit() }
    }

    fun findById(id: String): ReminderEntry? =
        read(prefs.getString(id, null))?.takeIf { it.status == ReminderEntry.SCHEDULED || it.status == ReminderEntry.RECORDING }

    fun findRecording(id: String): ReminderEntry? = findById(id)

    fun upcomingRecordings(notBefore: Long): List<ReminderEntry> =
        prefs.all.values.mapNotNull { read(it as? String) }
            .filter { it.status == ReminderEntry.SCHEDULED && it.endTime > notBefore }
            .sortedBy { it.startTime }

    fun canScheduleAlarms(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms()

    fun scheduleAlarm(entry: ReminderEntry, atMillis: Long) {
        cancelAlarm(entry)
        entry.alarmToken = UUID.randomUUID().toString()
        save(entry)
        alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, alarmIntent(entry))
    }

    private fun finish(entry: ReminderEntry, status: String) {
        cancelAlarm(entry)
        entry.alarmToken = null
        entry.status = status
        save(entry)
    }

    private fun cancelAlarm(entry: ReminderEntry) {
        if (entry.alarmToken != null) alarms.cancel(alarmIntent(entry))
    }

    private fun alarmIntent(entry: ReminderEntry): PendingIntent = PendingIntent.getBroadcast(
        context, 0,
        Intent(context, RecordingAlarmReceiver::class.java).setData(Uri.fromParts("football-recording", entry.id, entry.alarmToken)),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    private fun read(raw: String?): ReminderEntry? {
        val o = runCatching { JSONObject(raw ?: return null) }.getOrNull() ?: return null
        return ReminderEntry(o.optString("id"), o.optString("listId").ifEmpty { null }, o.optString("streamId"),
            o.optString("title"), o.optLong("start"), o.optLong("end")).apply {
            alarmToken = o.optString("token").ifEmpty { null }
            status = o.optString("status")
            filePath = o.optString("file").ifEmpty { null }
        }
    }

    companion object {
        private val LOCK = Any()

        @JvmStatic fun complete(store: ReminderStore, entry: ReminderEntry) = store.finish(entry, ReminderEntry.DONE)

        @JvmStatic fun markMissed(store: ReminderStore, entry: ReminderEntry) = store.finish(entry, ReminderEntry.MISSED)
    }
}
