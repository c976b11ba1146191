/*
 * Handles three kinds of broadcasts: programme reminders, reschedule events, and recording alarms.
 * Programme reminders use their own URI scheme and post a notification. Boot and
 * exact-alarm-permission changes reschedule stored recordings and programme reminders. Any other
 * intent is treated as a recording alarm, which starts the recording service or marks the
 * recording missed. Programme reminders are kept as JSON strings with start, end, title and
 * channel, in a shared preferences file keyed by reminder id. A recording alarm carries the
 * recording id in its URI's scheme-specific part and a token in its fragment.
 */
package com.torverix.popplayer

import compat.NotificationChannels

import core.ReminderStore

import reminders.ReminderScheduler

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import java.text.DateFormat
import java.util.Date

import org.json.JSONObject

import androidx.core.app.NotificationCompat

import androidx.core.content.ContextCompat

class RecordingAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        // The scheme is checked before the action, so programme reminder intents never reach the
        // recording logic.
        if (intent.data?.scheme == "football-programme-reminder") {
            handleProgrammeReminder(context, intent)
            return
        }
        val store = ReminderStore(context)
        if (intent.action == Intent.ACTION_BOOT_COMPLETED || intent.action == AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED) {
            val notBefore = System.currentTimeMillis()
            val due = store.upcomingRecordings(notBefore)
            if (store.canScheduleAlarms()) {
                // Alarm times are kept at least one second ahead. A recording that started at
                // notBefore - 5000 is scheduled for notBefore + 1000, and one starting later keeps
                // its own start time. Nothing is scheduled if the store reports that alarms cannot
                // be scheduled.
                due.forEach { store.scheduleAlarm(it, maxOf(it.startTime, notBefore + 1_000)) }
            }
            val currentTime = System.currentTimeMillis()
            // A value that is not a string makes the cast fail inside runCatching, so it is
            // removed along with unparsable or already ended reminders. All other reminders are
            // scheduled again from their start time.
            context.getSharedPreferences("football-programme-reminder", Context.MODE_PRIVATE).all.forEach { (id, raw) ->
                val reminder = runCatching { JSONObject(raw as String) }.getOrNull()
                if (reminder == null || reminder.optLong("end") <= currentTime) {
                    context.getSharedPreferences("football-programme-reminder", Context.MODE_PRIVATE).edit().remove(id).apply()
                } else {
                    ReminderScheduler.schedule(context, id, reminder.optLong("start"), currentTime)
                }
            }
            return
        }
        val recordingId = intent.data?.schemeSpecificPart ?: return
        val entry = store.findRecording(recordingId) ?: return
        val now = System.currentTimeMillis()
        // An alarm is ignored if its fragment does not match the stored token or if it fires
        // before the recording starts.
        if (intent.data?.fragment != entry.alarmToken || entry.startTime > now) return
        // A recording that has already ended is marked missed. So is one whose service start
        // throws.
        if (entry.endTime <= now) {
            ReminderStore.markMissed(store, entry)
        } else if (runCatching {
                Intent(context, ScheduledRecordingService::class.java)
                    .putExtra("recording_id", recordingId)
                    .also { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ContextCompat.startForegroundService(context, it) else context.startService(it) }
            }.isFailure
        ) {
            ReminderStore.markMissed(store, entry)
        }
    }

    private fun handleProgrammeReminder(
        context: Context,
        intent: Intent,
    ) {
        val id = intent.data?.schemeSpecificPart ?: return
        val reminder =
            context.getSharedPreferences("football-programme-reminder", Context.MODE_PRIVATE).getString(id, null)
                ?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return
        // The stored entry is removed before the end check, so each reminder is handled at most
        // once and ended ones are dropped silently.
        context.getSharedPreferences("football-programme-reminder", Context.MODE_PRIVATE).edit().remove(id).apply()
        if (reminder.optLong("end") <= System.currentTimeMillis()) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels.prepare()
            manager.createNotificationChannel(NotificationChannels.programmeReminderChannel())
        }
        val pending =
            PendingIntent.getActivity(
                context,
                0,
                Intent(context, ActivationActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE,
            )
        // The start time is shown in the locale's short time format next to the channel name.
        val time =
            DateFormat.getTimeInstance(DateFormat.SHORT).format(
                Date(
                    reminder.optLong(
                        "start",
                    ),
                ),
            )
        val builder = NotificationCompat.Builder(context, "programme_reminders")
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
        builder.setContentTitle(reminder.optString("title"))
        builder.setContentText("${reminder.optString("channel")} · $time")
        builder.setContentIntent(pending)
        // The auto-cancel flag is added to any existing flags rather than replacing them.
        builder.setAutoCancel(true)
        val notification = builder.build()
        // The reminder id is the tag and 1 is the id, so each reminder gets its own notification
        // and a repeat for the same id replaces it.
        manager.notify(id, 1, notification)
    }
}
