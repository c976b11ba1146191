package app

import com.torverix.popplayer.Channel
import util.ChannelKeys

/**
 * Programmes of a list of channels for one time range, as loaded by [EpgLoader.load]. [wanted] is
 * the channel list that was asked for; each list of programmes is sorted by start.
 */
class GuideData(
    private val byChannel: Map<Channel, List<Programme>>,
    private val wanted: Collection<Channel>,
) {
    /** Number of programmes held (the size of an entry in [GuideLruCache]). */
    val size: Int = byChannel.values.sumOf { it.size }

    fun programmesFor(channel: Channel): List<Programme> = byChannel[channel].orEmpty()

    fun hasProgrammes(): Boolean = byChannel.isNotEmpty()

    /** True when every asked-for channel with a valid EPG id has programmes: no other source is needed. */
    fun isComplete(): Boolean = wanted.all { !ChannelKeys.isValid(it.epgId) || byChannel.containsKey(it) }

    companion object {
        /** Data of both; a channel in both gets both lists, sorted, without repeated start times. */
        @JvmStatic
        fun merge(a: GuideData?, b: GuideData?): GuideData? {
            if (a == null || b == null) return a ?: b
            val out = LinkedHashMap(a.byChannel)
            for ((channel, list) in b.byChannel) {
                out[channel] = ((out[channel] ?: emptyList()) + list).sortedBy { it.start }.distinctBy { it.start }
            }
            return GuideData(out, LinkedHashSet(a.wanted + b.wanted))
        }
    }
}
