package app

import android.widget.Toast
import com.torverix.popplayer.Channel
import com.torverix.popplayer.GuideActivity
import com.torverix.popplayer.Prefs
import com.torverix.popplayer.R

/**
 * What ChannelActions' choice does (variant 0): 0 plays the channel live; 1 toggles it as a
 * favourite and reselects the group, so the new order shows with the channel in view.
 */
class ChannelGroupCallback(
    private val activity: GuideActivity,
    private val rawPosition: Int,
    val channel: Channel,
    private val variant: Int,
) : (Int) -> Unit {
    override fun invoke(option: Int) {
        if (variant != 0) return
        when (option) {
            0 -> WatchLiveListener.watch(activity, channel.streamUrl, channel.name)
            1 -> {
                val added = Prefs.toggleFavorite(activity, channel)
                Toast.makeText(activity, if (added) R.string.guide_favorite_added else R.string.guide_favorite_removed, Toast.LENGTH_SHORT).show()
                activity.groups.firstOrNull { it.id == activity.selectedGroup }?.let { activity.selectGroup(it, channel.id) }
            }
        }
    }
}
