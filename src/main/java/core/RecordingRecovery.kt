package core

import android.content.Context
import java.io.File

/**
 * Finishes recordings a dead process left as .ts.part: renamed .ts and the entry completed, or,
 * when nothing was written, deleted and the entry marked missed. [kind] 10: start-up recovery.
 */
class RecordingRecovery(private val orphaned: List<File>, private val kind: Int, private val context: Context) : Runnable {
    override fun run() {
        when (kind) {
            10 -> orphaned.forEach(::recover)
        }
    }

    private fun recover(part: File) {
        val store = ReminderStore(context)
        val id = RecordingStorage.nameMatcher.matchEntire(part.name)?.groupValues?.get(1)
        val entry = id?.let(store::findById)?.takeIf { it.status == ReminderEntry.RECORDING }
        if (part.length() == 0L) {
            part.delete()
            entry?.let { ReminderStore.markMissed(store, it) }
        } else {
            val done = File(part.parent, part.name.removeSuffix(".part"))
            part.renameTo(done)
            entry?.let { it.filePath = done.path; ReminderStore.complete(store, it) }
        }
    }
}
