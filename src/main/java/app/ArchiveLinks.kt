package app

import com.torverix.popplayer.Channel
import com.torverix.popplayer.PlaylistConfig
import com.torverix.popplayer.XtreamUrls
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Catch-up (archive) links for programmes that already started. */
object ArchiveLinks {
    private val PLACEHOLDER = Regex("""\$?\{([A-Za-z]+)(?::(\d+))?\}""")

    /**
     * The URL that plays [slot] from its start, or null when it has not started yet, lies beyond
     * the channel's archive days, or the channel has no catch-up. Xtream playlists use the
     * provider's `timeshift` path with the start in [zone] (the server's time zone); M3U channels
     * use their `catchup` / `catchup-source` attributes (`default`, `append`, `shift`).
     */
    fun catchupUrl(channel: Channel, slot: Programme, now: Long, playlist: PlaylistConfig?, zone: TimeZone): String? {
        if (slot.start >= now || channel.archiveDays <= 0 || slot.start < now - channel.archiveDays * 86_400_000L) return null
        if (playlist?.type == "xtream") {
            val start = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply { timeZone = zone }.format(Date(slot.start))
            return XtreamUrls.timeshift(playlist.host.orEmpty(), playlist.user.orEmpty(), playlist.pass.orEmpty(),
                (slot.end - slot.start) / 60_000, start, channel.id)
        }
        val source = channel.catchupSource
        return when (channel.catchup?.lowercase(Locale.ROOT)) {
            "append" -> source?.let { channel.streamUrl + expand(it, slot, now, zone) }
            "shift" -> channel.streamUrl + (if ('?' in channel.streamUrl) "&" else "?") +
                "utc=${slot.start / 1000}&lutc=${now / 1000}"
            "default", null -> source?.let { expand(it, slot, now, zone) }
            else -> null
        }
    }

    /**
     * Fills the usual catch-up placeholders: `{utc}`/`{start}`, `{utcend}`/`{end}`,
     * `{lutc}`/`{now}`/`{timestamp}`, `{duration}`, `{offset}` (seconds; `{duration:60}` divides),
     * and `{Y}{m}{d}{H}{M}{S}` of the start in [zone]. `${name}` works the same; others stay.
     */
    private fun expand(template: String, slot: Programme, now: Long, zone: TimeZone): String =
        PLACEHOLDER.replace(template) { m ->
            val seconds = when (m.groupValues[1].lowercase(Locale.ROOT)) {
                "utc", "start" -> slot.start / 1000
                "utcend", "end" -> slot.end / 1000
                "lutc", "now", "timestamp" -> now / 1000
                "duration" -> (slot.end - slot.start) / 1000
                "offset" -> (now - slot.start) / 1000
                else -> null
            }
            val pattern = mapOf("Y" to "yyyy", "m" to "MM", "d" to "dd", "H" to "HH", "M" to "mm", "S" to "ss")[m.groupValues[1]]
            when {
                seconds != null -> (seconds / (m.groupValues[2].toLongOrNull()?.takeIf { it > 0 } ?: 1L)).toString()
                pattern != null -> SimpleDateFormat(pattern, Locale.US).apply { timeZone = zone }.format(Date(slot.start))
                else -> m.value
            }
        }
}
