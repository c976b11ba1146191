package core

import android.content.Context
import com.torverix.popplayer.ApiClient
import com.torverix.popplayer.XtreamUrls
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Off the main thread, [kind] 4: opens the live stream of the callback's entry with the
 * credentials of [creds] (the playlist's API address, Settings.xtreamApiUrl) and, on the main
 * thread, registers the recording in the service, starts its copy and reports to [onResult].
 */
class StartRecordingTask(
    private val onResult: CompletionCallback,
    private val creds: String,
    private val context: Context,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            4 -> start()
        }
    }

    private fun start() {
        val service = onResult.service
        val entry = onResult.entry
        val recording = try {
            val api = creds.toHttpUrl()
            val url = XtreamUrls.live(creds.substringBefore("/player_api.php"), api.queryParameter("username").orEmpty(),
                api.queryParameter("password").orEmpty(), entry.streamId)
            // No call timeout: the shared client's would cut every recording.
            val call = ApiClient.http.newBuilder().callTimeout(0, TimeUnit.SECONDS).build()
                .newCall(Request.Builder().url(url).build())
            val response = call.execute()
            if (!response.isSuccessful) {
                response.close()
                null
            } else {
                val part = RecordingStorage.newFile(context, entry)
                entry.status = ReminderEntry.RECORDING
                entry.filePath = part.path
                ReminderStore(context).save(entry)
                ActiveRecording(service, entry, call, response, part)
            }
        } catch (e: Exception) {
            null
        }
        service.mainHandler.post {
            if (recording == null) {
                onResult(false)
            } else if (service.stopping) {
                recording.stop()
                recording.start()
            } else {
                service.activeRecordings[entry.id] = recording
                recording.start()
                onResult(true)
            }
        }
    }
}
