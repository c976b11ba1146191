package app

import com.torverix.popplayer.Channel
import util.ChannelKeys

/** A channel list that also finds its channels by normalized id or EPG id. */
class ChannelIndex(private val channels: List<Channel>) : List<Channel> by channels {
    private val byKey = HashMap<String, MutableList<Channel>>().also { map ->
        for (channel in channels) {
            val keys = listOfNotNull(channel.id, channel.epgId?.takeIf { ChannelKeys.isValid(it) })
                .map { ChannelKeys.normalize(it) }.distinct()
            for (key in keys) map.getOrPut(key) { ArrayList() }.add(channel)
        }
    }

    /** Channels whose id or EPG id normalizes to [key] (a [ChannelKeys.normalize] result). */
    fun lookup(key: String): List<Channel> = byKey[key].orEmpty()
}
