package app

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.torverix.popplayer.GuideActivity
import com.torverix.popplayer.R
import core.ReminderStore
import java.util.Date
import org.json.JSONObject
import reminders.ReminderScheduler
import util.Dialogs

/** The guide's buttons; the variant says which button it is set on. */
class GuideClickListener(private val activity: GuideActivity, private val variant: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (variant) {
            // Television preview panel: the previewed channel full screen.
            0 -> activity.selectedChannel?.let { WatchLiveListener.watch(activity, it.streamUrl, it.name) }
            // Retry after an error: the sources are fetched again.
            1 -> activity.reload(true)
            // Group button on phones and tablets: a picker with one option per group.
            2 -> activity.showOptionPicker(
                R.string.guide_groups,
                ArrayList(activity.groups.map { group -> group.title to { activity.selectGroup(group) } }),
            )
            // "‹" and "›": the window moves by half an hour.
            3 -> activity.setWindowStart(activity.windowStart - 1_800_000L)
            4 -> activity.setWindowStart(activity.windowStart + 1_800_000L)
            5 -> askQuery()
            // "⋯": the stored recordings and programme reminders.
            6 -> showStored()
            // Television group button: the group panel.
            7 -> activity.focusGroupButton()
            // Television "Ahora".
            8 -> activity.refreshWindow()
        }
    }

    private fun askQuery() {
        val field = EditText(activity).apply {
            setSingleLine(true)
            setHint(R.string.guide_search_hint)
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.guide_search)
            .setView(field)
            .setPositiveButton(R.string.guide_search) { _, _ -> activity.search(field.text.toString(), false) }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        Dialogs.show(dialog)
        field.requestFocus()
    }

    /**
     * The stored recordings still to come and the programme reminders, by start; picking one moves
     * the guide to its time.
     */
    private fun showStored() {
        val now = System.currentTimeMillis()
        val entries = ArrayList<Pair<Long, String>>()
        ReminderStore(activity).upcomingRecordings(now).forEach {
            entries.add(it.startTime to activity.getString(R.string.guide_stored_recording, it.title))
        }
        activity.getSharedPreferences(ReminderScheduler.FILE, Context.MODE_PRIVATE).all.values.forEach { raw ->
            val reminder = runCatching { JSONObject(raw as String) }.getOrNull() ?: return@forEach
            if (reminder.optLong("end") > now) entries.add(
                reminder.optLong("start") to
                    activity.getString(R.string.guide_stored_reminder, "${reminder.optString("title")} · ${reminder.optString("channel")}"),
            )
        }
        if (entries.isEmpty()) {
            Toast.makeText(activity, R.string.guide_stored_empty, Toast.LENGTH_SHORT).show()
            return
        }
        activity.showOptionPicker(
            R.string.guide_more_options,
            ArrayList(entries.sortedBy { it.first }.map { (start, label) ->
                "${activity.dayFormatProvider.value.format(Date(start))} ${activity.formatTime(start)} · $label" to
                    { activity.setWindowStart(start - start % 1_800_000L) }
            }),
        )
    }
}
