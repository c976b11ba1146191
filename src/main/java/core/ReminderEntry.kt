package core

/*
 * One scheduled recording, as core.ReminderStore keeps it (the service and RecordingAlarmReceiver
 * read it). A producer builds one with the Xtream live stream id of the channel and the programme's
 * start and end (epoch ms), binds it to Settings.currentListId, and hands it to ReminderStore.save
 * and scheduleAlarm. status goes SCHEDULED -> RECORDING -> DONE (filePath = the .ts) or MISSED.
 */
class ReminderEntry(
    @JvmField val id: String,
    @JvmField val listId: String?,
    @JvmField val streamId: String,
    @JvmField val title: String,
    @JvmField val startTime: Long,
    @JvmField val endTime: Long,
) {
    @JvmField var alarmToken: String? = null
    @JvmField var status: String = SCHEDULED
    @JvmField var filePath: String? = null

    companion object {
        const val SCHEDULED = "scheduled"
        const val RECORDING = "recording"
        const val DONE = "done"
        const val MISSED = "missed"
    }
}
