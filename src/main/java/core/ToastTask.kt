package core

import android.content.Context
import android.widget.Toast

/** Posted to the main thread by the recording service; [kind] 9: a long toast "<title>: <message>". */
class ToastTask(private val context: Context, private val entry: ReminderEntry, private val message: String, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            9 -> Toast.makeText(context, "${entry.title}: $message", Toast.LENGTH_LONG).show()
        }
    }
}
