/*
 * Two notification channels, built together on the first prepare() call. Both getters read
 * lateinit fields, so calling either before prepare() throws UninitializedPropertyAccessException.
 */
package compat

import android.app.NotificationChannel
import android.app.NotificationManager

/** The app's notification channels (API 26+): prepare() builds them once, the getters hand them to createNotificationChannel. */
object NotificationChannels {
    private lateinit var recordings: NotificationChannel
    private lateinit var reminders: NotificationChannel

    @JvmStatic
    fun prepare() {
        // Checking only recordings is enough because prepare() sets both fields together.
        if (::recordings.isInitialized) return
        // Recordings get low importance, so their notifications make no sound; reminders get the
        // default importance.
        recordings = NotificationChannel("scheduled_recordings", "Grabaciones programadas", NotificationManager.IMPORTANCE_LOW)
        reminders = NotificationChannel("programme_reminders", "Recordatorios de programas", NotificationManager.IMPORTANCE_DEFAULT)
    }

    @JvmStatic fun scheduledRecordings(): NotificationChannel = recordings

    @JvmStatic fun programmeReminderChannel(): NotificationChannel = reminders
}
