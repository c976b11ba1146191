package core

import android.content.Context
import app.EpgLoader
import app.Programme
import com.torverix.popplayer.PlaylistConfig
import okhttp3.Call
import util.ChannelKeys

/** The catalogue search's side of the EPG module: which guide to search, and searching it. */
object GuideCache {
    /** Receives the programmes found by [search], or null when the guide could not be read. */
    fun interface Listener {
        fun onProgrammes(found: List<Programme>?)
    }

    /**
     * The guide URL for the playlist [sourceId], taken in the guide screen's order: the saved
     * source, the preferred URL, the playlist's own guide ([epgUrls]: the M3U header's). Null if none.
     */
    @JvmStatic
    fun guideUrl(ctx: Context, sourceId: String?, source: PlaylistConfig?, epgUrls: List<String>?): String? {
        val key = sourceId.orEmpty()
        return EpgLoader.savedSource(ctx, key, source, epgUrls)?.url
            ?: EpgLoader.preferredUrl(ctx, key)
            ?: EpgLoader.playlistSource(source, epgUrls)?.url
    }

    /**
     * Runs [call] and streams its XMLTV for programmes overlapping [from, to) whose title contains
     * [query] (ignoring case, accents, spaces and punctuation), optionally only on the XMLTV
     * channel [channel] and starting at [start]. [cb] gets at most [limit] of them, sorted by start,
     * on a background thread.
     */
    @JvmStatic
    fun search(call: Call, from: Long, to: Long, query: String, channel: String?, start: Long?, cb: Listener, limit: Int) {
        val wanted = ChannelKeys.normalize(query)
        val onChannel = channel?.let { ChannelKeys.normalize(it) }
        EpgLoader.fetch(call, cb::onProgrammes) { input ->
            val found = ArrayList<Programme>()
            EpgLoader.scan(input, from, to, { onChannel == null || it == onChannel }) { _, programme ->
                if ((start == null || programme.start == start) && ChannelKeys.normalize(programme.title).contains(wanted))
                    found.add(programme)
                found.size < limit
            }
            found.sortedBy { it.start }
        }
    }
}
