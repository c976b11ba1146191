package app

import android.content.DialogInterface
import com.torverix.popplayer.Channel
import com.torverix.popplayer.GuideActivity

/** "Ver en diferido" in the programme details (variant 2): the catch-up URL in the player. */
class ArchivePlayListener(
    private val activity: GuideActivity,
    private val channel: Channel,
    private val url: String,
    private val slot: Programme,
    private val variant: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (variant) {
            2 -> WatchLiveListener.watch(activity, url, "${channel.name} · ${slot.title}")
        }
    }
}
