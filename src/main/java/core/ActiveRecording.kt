package core

import com.torverix.popplayer.ScheduledRecordingService
import okhttp3.Call
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * A running recording: its own thread copies the stream into [part] until the stream ends, an
 * error, or stop(); then the file is renamed .ts, the entry completed, and on the main thread
 * the recording leaves the service, which stops when nothing else runs or starts.
 */
class ActiveRecording(
    private val service: ScheduledRecordingService,
    private val entry: ReminderEntry,
    private val call: Call,
    private val response: Response,
    private val part: File,
) {
    @Volatile private var stopped = false

    /** Idempotent; the copy thread finishes the file (cancelling the call ends its read). */
    fun stop() {
        if (stopped) return
        stopped = true
        call.cancel()
    }

    fun start() = Thread(::copy, "recording-" + entry.id).start()

    private fun copy() {
        try {
            response.use { r -> FileOutputStream(part).use { r.body!!.byteStream().copyTo(it) } }
        } catch (_: IOException) {
            // stop() (the call is cancelled), a network or a disk error: the recording ends here.
        }
        val done = File(part.parent, part.name.removeSuffix(".part"))
        part.renameTo(done)
        entry.filePath = done.path
        ReminderStore.complete(ReminderStore(service), entry)
        service.mainHandler.post {
            service.mainHandler.removeCallbacksAndMessages(this)
            if (service.activeRecordings[entry.id] === this) service.activeRecordings.remove(entry.id)
            if (!service.stopping && service.activeRecordings.isEmpty() && service.startingIds.isEmpty()) {
                service.wakeLock?.let { if (it.isHeld) it.release() }
                service.stopSelf()
            }
        }
    }
}
