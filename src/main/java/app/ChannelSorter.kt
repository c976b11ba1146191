package app

import android.content.Context
import com.torverix.popplayer.Channel
import com.torverix.popplayer.Prefs

/**
 * Order of a group's channels in the guide: the user's favourites (the program's own favourites)
 * first, the rest in the playlist's order. The program hides no channels, so filter keeps them all.
 */
class ChannelSorter(private val context: Context, private val profileId: String) {
    fun filter(channels: List<Channel>, hidden: Boolean): List<Channel> = channels

    fun sort(groupId: String, channels: List<Channel>): List<Channel> {
        val favourites = Prefs.favorites(context).mapTo(HashSet()) { it.streamUrl }
        return if (favourites.isEmpty()) channels else channels.sortedBy { it.streamUrl !in favourites }
    }
}
