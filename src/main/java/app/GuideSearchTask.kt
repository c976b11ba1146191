package app

import android.widget.Toast
import com.torverix.popplayer.Channel
import com.torverix.popplayer.GuideActivity
import com.torverix.popplayer.R
import java.text.Normalizer
import java.util.Date
import util.ChannelKeys

/**
 * Searches programme titles of the group's channels in the loaded guide, ignoring case and
 * accents, on the activity's executor. When the catalogue search named a channel (by id or EPG id),
 * its programme starting at [programmeStart] (or else its first match) is the result. One result
 * moves the guide to it; several are offered in a picker, programmes not yet ended first.
 */
class GuideSearchTask(
    private val programmeChannel: String?,
    private val data: GuideData,
    private val channels: List<Channel>,
    private val query: String,
    private val activity: GuideActivity,
    private val programmeStart: Long,
) : Runnable {
    override fun run() {
        val needle = fold(query.trim())
        val now = System.currentTimeMillis()
        val hits = ArrayList<Pair<Int, Programme>>()
        channels.forEachIndexed { index, channel ->
            if (Thread.currentThread().isInterrupted) return
            for (slot in data.programmesFor(channel)) if (fold(slot.title).contains(needle)) hits.add(index to slot)
        }
        val named = programmeChannel?.let { wanted ->
            val key = ChannelKeys.normalize(wanted)
            val own = hits.filter { (i, _) -> channels[i].id == wanted || ChannelKeys.normalize(channels[i].epgId.orEmpty()) == key }
            own.firstOrNull { it.second.start == programmeStart } ?: own.firstOrNull()
        }
        val results = named?.let { listOf(it) }
            ?: hits.sortedWith(compareBy({ it.second.end <= now }, { it.second.start })).take(50)
        if (Thread.currentThread().isInterrupted) return
        activity.runOnUiThread {
            if (activity.isDestroyed || activity.guideData !== data || activity.channels !== channels) return@runOnUiThread
            when (results.size) {
                0 -> Toast.makeText(activity, activity.getString(R.string.guide_search_none, query), Toast.LENGTH_SHORT).show()
                1 -> jump(results[0])
                else -> activity.showOptionPicker(
                    R.string.guide_search_results,
                    ArrayList(results.map { hit ->
                        val start = hit.second.start
                        "${activity.dayFormatProvider.value.format(Date(start))} ${activity.formatTime(start)} · ${channels[hit.first].name} · ${hit.second.title}" to { jump(hit) }
                    }),
                )
            }
        }
    }

    private fun jump(hit: Pair<Int, Programme>) {
        val start = hit.second.start
        activity.setWindowStart(start - start % 1_800_000L)
        activity.scrollToRow(hit.first + activity.getFirstRowOffset(), maxOf(start, activity.windowStart))
    }

    private fun fold(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()
}
