package core

import android.content.Context
import android.os.Environment
import java.io.File

/*
 * Where recordings go: "recordings" in the app's external Movies folder (internal files if there
 * is no external storage); not created until a recording starts. A recording is written as
 * rec_<entry id>_<start ms>.ts.part and renamed .ts when it stops.
 */
object RecordingStorage {
    @JvmField val nameMatcher = Regex("rec_([A-Za-z0-9_-]{1,64})_(\\d{10,16})\\.ts(\\.part)?")

    @JvmStatic
    fun directory(context: Context): File =
        File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: context.filesDir, "recordings")

    fun newFile(context: Context, entry: ReminderEntry): File =
        File(directory(context).apply { mkdirs() }, "rec_${entry.id}_${System.currentTimeMillis()}.ts.part")
}
