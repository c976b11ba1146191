package app

import com.torverix.popplayer.Channel
import com.torverix.popplayer.GuideActivity
import util.ChannelKeys

/**
 * Runs once the preview has stopped after a group was chosen (variant 2): loads the group's guide
 * and, when a channel was asked for (by id or EPG id), moves to its row. Dropped if another group
 * was chosen meanwhile.
 */
class GroupSelectedCallback(
    private val activity: GuideActivity,
    private val channels: List<Channel>,
    private val requestedChannel: String?,
    private val variant: Int,
) : Runnable {
    override fun run() {
        if (variant != 2 || activity.isDestroyed || activity.channels !== channels) return
        activity.reload(false)
        val wanted = requestedChannel ?: return
        val key = ChannelKeys.normalize(wanted)
        val index = channels.indexOfFirst { it.id == wanted || ChannelKeys.normalize(it.epgId.orEmpty()) == key }
        if (index >= 0) activity.scrollToRow(index + activity.getFirstRowOffset(), null)
    }
}
