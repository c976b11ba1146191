package app

import android.content.DialogInterface
import android.widget.Toast
import com.torverix.popplayer.Channel
import com.torverix.popplayer.GuideActivity
import com.torverix.popplayer.R
import reminders.ReminderScheduler

/**
 * "Recordármelo" in the programme details (variant 3): the reminder is stored as
 * RecordingAlarmReceiver reads it (start, end, title, channel under a reminder id) and its alarm
 * is set for the programme's start.
 */
class ReminderListener(
    private val activity: GuideActivity,
    private val channel: Channel,
    private val slot: Programme,
    private val variant: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (variant != 3) return
        ReminderScheduler.add(activity, "${channel.id}_${slot.start}", slot.start, slot.end, slot.title, channel.name)
        Toast.makeText(activity, activity.getString(R.string.guide_reminder_saved, activity.formatTime(slot.start)), Toast.LENGTH_SHORT).show()
    }
}
