package core

import android.app.NotificationManager
import android.os.PowerManager
import android.os.SystemClock
import com.torverix.popplayer.ScheduledRecordingService

/**
 * Told on the main thread whether the recording of [entry] started. [kind] 11: the service's
 * start book-keeping: the id leaves startingIds; a started recording gets its stop at the
 * programme's end and the wake lock, a failed one is marked missed.
 */
class CompletionCallback(
    @JvmField val service: ScheduledRecordingService,
    private val kind: Int,
    @JvmField val entry: ReminderEntry,
) : (Boolean) -> Unit {
    override fun invoke(started: Boolean) {
        when (kind) {
            11 -> startFinished(started)
        }
    }

    private fun startFinished(started: Boolean) {
        service.startingIds.remove(entry.id)
        val recording = service.activeRecordings[entry.id]
        if (started && recording != null) {
            val left = entry.endTime - System.currentTimeMillis()
            service.mainHandler.postAtTime(recording::stop, recording, SystemClock.uptimeMillis() + left)
            val lock = service.wakeLock ?: service.getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "popplayer:recording").also { it.setReferenceCounted(false) }
            service.wakeLock = lock
            lock.acquire(left + 60_000)
            service.getSystemService(NotificationManager::class.java).notify(42, service.buildNotification("Grabando: ${entry.title}"))
        } else {
            service.postToast(entry, "No se pudo iniciar la grabación")
            ReminderStore.markMissed(ReminderStore(service), entry)
            if (service.activeRecordings.isEmpty() && service.startingIds.isEmpty()) service.stopSelf()
        }
    }
}
