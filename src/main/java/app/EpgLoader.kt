package app

import android.content.Context
import android.util.Xml
import com.torverix.popplayer.ApiClient
import com.torverix.popplayer.Channel
import com.torverix.popplayer.DataHolder
import com.torverix.popplayer.LocalSecretStore
import com.torverix.popplayer.PlaylistConfig
import com.torverix.popplayer.XtreamUrls
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Response
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import util.ChannelKeys
import java.io.BufferedInputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.GZIPInputStream

/**
 * The EPG module shared by the guide screen and the catalogue search: where a playlist's guide
 * comes from, and loading it. Guides are XMLTV, plain or gzip (told by the first bytes), read as
 * a stream of at most [MAX_XMLTV_BYTES] and never held whole.
 *
 * Sources, in the guide's order: [savedSource] (the last prefetched source that had programmes,
 * stored by [saveSource]), [preferredUrl] (a guide URL stored for the playlist), [playlistSource] (Xtream
 * `xmltv.php`, or the first guide URL of an M3U header), then [candidates] for prefetching.
 * URLs are kept with [LocalSecretStore], like the playlist, as they may carry credentials.
 */
object EpgLoader {
    /** Cap on the (uncompressed) XMLTV bytes read from one source. */
    const val MAX_XMLTV_BYTES = 256L * 1024 * 1024

    private fun savedKey(key: String) = "epg_saved:$key"
    private fun preferredKey(key: String) = "epg_preferred:$key"

    /** The source that last gave programmes for the playlist [key], or null. */
    @Suppress("UNUSED_PARAMETER")
    fun savedSource(ctx: Context, key: String, playlist: PlaylistConfig?, epgUrls: List<String>?): EpgCandidate? {
        val raw = LocalSecretStore.readOrMigrate(ctx, savedKey(key))?.takeIf { it.isNotEmpty() } ?: return null
        return runCatching {
            val o = JSONObject(raw)
            val url = o.getString("url")
            EpgCandidate(url, EpgSourceInfo(url))
        }.getOrNull()
    }

    /** Stores [candidate] as the saved source of the playlist [key] (after it gave programmes). */
    fun saveSource(ctx: Context, key: String, candidate: EpgCandidate) {
        val json = JSONObject().put("url", candidate.url)
        LocalSecretStore.write(ctx, savedKey(key), json.toString())
    }

    /** The playlist's own guide: Xtream `xmltv.php`, or the first guide URL of the M3U header. */
    fun playlistSource(playlist: PlaylistConfig?, epgUrls: List<String>?): EpgCandidate? {
        val url = if (playlist?.type == "xtream") {
            playlist.host?.takeIf { it.isNotBlank() }
                ?.let { XtreamUrls.xmltv(it, playlist.user.orEmpty(), playlist.pass.orEmpty()) }
        } else epgUrls?.firstOrNull()
        return url?.let { EpgCandidate(it, EpgSourceInfo(it)) }
    }

    /** The guide URL the user entered for the playlist [key], or null. */
    fun preferredUrl(ctx: Context, key: String): String? =
        LocalSecretStore.readOrMigrate(ctx, preferredKey(key))?.trim()?.takeIf { it.isNotEmpty() }

    /** Same source: equal once scheme and host case, default port and a trailing slash are ignored. */
    fun sameSource(a: String?, b: String?): Boolean {
        if (a == null || b == null) return false
        return sourceKey(a) == sourceKey(b)
    }

    private fun sourceKey(url: String): String =
        (url.trim().toHttpUrlOrNull()?.toString() ?: url.trim()).trimEnd('/')

    /**
     * Prefetch candidates for a group: the playlist's other declared guide URLs (the first one is
     * [playlistSource]), valid URLs only, those naming [hint] or the group's leading word first.
     * Empty when no channel of the group has a valid EPG id.
     */
    fun candidates(hint: String, groupTitle: String, channels: List<Channel>): ArrayList<EpgCandidate> {
        val out = ArrayList<EpgCandidate>()
        if (channels.none { ChannelKeys.isValid(it.epgId) }) return out
        val own = playlistSource(DataHolder.playlist, DataHolder.epgUrls)?.url
        for (url in DataHolder.epgUrls) {
            if (url.toHttpUrlOrNull() == null || sameSource(url, own) || out.any { sameSource(it.url, url) }) continue
            out.add(EpgCandidate(url, EpgSourceInfo(url)))
        }
        val words = listOf(hint, groupTitle.trim().split(' ', '|', ':', '-').first())
            .map { it.lowercase() }.filter { it.length >= 2 }
        out.sortByDescending { c -> c.url.lowercase().split('/', '.', '_', '-', '?', '=', '&').any { it in words } }
        return out
    }

    /** A call for [url] on the shared client; [candidates] only hands out valid URLs. */
    fun open(url: String): Call = ApiClient.newCall(ApiClient.request(url))

    /**
     * Runs [call] and reads its XMLTV, keeping the programmes of [channels] (matched by
     * normalized EPG id) that overlap [from, to). [onResult] runs on a background thread, with
     * null for an HTTP error, a cut-off or malformed file, a file over the cap, or a cancel.
     */
    fun load(call: Call, from: Long, to: Long, channels: List<Channel>, onResult: (GuideData?) -> Unit) {
        val byKey = HashMap<String, MutableList<Channel>>()
        for (channel in channels) {
            val epgId = channel.epgId
            if (ChannelKeys.isValid(epgId)) byKey.getOrPut(ChannelKeys.normalize(epgId!!)) { ArrayList() }.add(channel)
        }
        fetch(call, onResult) { input ->
            val found = HashMap<Channel, MutableList<Programme>>()
            scan(input, from, to, { byKey.containsKey(it) }) { key, programme ->
                for (channel in byKey.getValue(key)) found.getOrPut(channel) { ArrayList() }.add(programme)
                true
            }
            GuideData(found.mapValues { (_, list) -> list.sortedBy { it.start }.distinctBy { it.start } }, channels)
        }
    }

    /** Enqueues [call]; [read] gets the body of a successful answer; [done] gets its result or null. */
    internal fun <T> fetch(call: Call, done: (T?) -> Unit, read: (InputStream) -> T) {
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = done(null)

            override fun onResponse(call: Call, response: Response) {
                val result = response.use { resp ->
                    val body = resp.body
                    if (!resp.isSuccessful || body == null) null
                    else try {
                        read(body.byteStream())
                    } catch (e: Exception) {
                        null
                    }
                }
                done(result)
            }
        })
    }

    /**
     * Streams an XMLTV document. For each programme whose channel key (normalized) passes [wants]
     * and that overlaps [from, to), calls [found] with the key; [found] returns false to stop.
     * Throws on a cut-off or malformed document and past [MAX_XMLTV_BYTES].
     */
    internal fun scan(
        body: InputStream,
        from: Long,
        to: Long,
        wants: (String) -> Boolean,
        found: (String, Programme) -> Boolean,
    ) {
        val buffered = BufferedInputStream(body, 64 * 1024)
        buffered.mark(2)
        val gzip = buffered.read() == 0x1f && buffered.read() == 0x8b
        buffered.reset()
        val parser = Xml.newPullParser()
        parser.setInput(Capped(if (gzip) GZIPInputStream(buffered, 64 * 1024) else buffered), null)
        val keys = HashMap<String, String>()
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && parser.name == "programme") {
                val channel = parser.getAttributeValue(null, "channel")
                val key = channel?.let { keys.getOrPut(it) { ChannelKeys.normalize(it) } }
                val start = parseTime(parser.getAttributeValue(null, "start"))
                val end = parseTime(parser.getAttributeValue(null, "stop"))
                if (key == null || start == null || end == null || start >= to || end <= from || !wants(key)) {
                    skip(parser)
                } else if (!found(key, readProgramme(parser, channel, start, end))) return
            }
            event = parser.next()
        }
    }

    /** Reads the title and description of the programme element the parser is on. */
    private fun readProgramme(parser: XmlPullParser, channel: String, start: Long, end: Long): Programme {
        var title: String? = null
        var description: String? = null
        val depth = parser.depth
        while (true) {
            when (parser.next()) {
                XmlPullParser.END_TAG -> if (parser.depth == depth) break
                XmlPullParser.END_DOCUMENT -> throw IOException("XMLTV cortado")
                XmlPullParser.START_TAG -> when {
                    parser.name == "title" && title == null -> title = parser.nextText().trim()
                    parser.name == "desc" && description == null -> description = parser.nextText().trim()
                    else -> skip(parser)
                }
            }
        }
        return Programme(channel, start, end, title.orEmpty(), description)
    }

    private fun skip(parser: XmlPullParser) {
        var depth = 1
        while (depth > 0) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> depth++
                XmlPullParser.END_TAG -> depth--
                XmlPullParser.END_DOCUMENT -> throw IOException("XMLTV cortado")
            }
        }
    }

    /** XMLTV time `yyyyMMddHHmm[ss] [±HHMM]` in epoch ms; no offset means UTC; null if unreadable. */
    internal fun parseTime(value: String?): Long? {
        val s = value?.trim() ?: return null
        var digits = 0
        while (digits < s.length && s[digits].isDigit()) digits++
        if (digits < 12) return null
        fun num(from: Int, len: Int) = s.substring(from, from + len).toInt()
        val seconds = if (digits >= 14) num(12, 2) else 0
        val local = days(num(0, 4), num(4, 2), num(6, 2)) * 86_400_000L +
            (num(8, 2) * 3600L + num(10, 2) * 60L + seconds) * 1000L
        val zone = s.substring(digits).trim()
        if (zone.length < 5 || (zone[0] != '+' && zone[0] != '-')) return local
        val hhmm = zone.substring(1, 5).toIntOrNull() ?: return local
        val offset = ((hhmm / 100) * 60L + hhmm % 100) * 60_000L
        return if (zone[0] == '+') local - offset else local + offset
    }

    /** Days from 1970-01-01 to the given civil date (proleptic Gregorian). */
    private fun days(year: Int, month: Int, day: Int): Long {
        val y = if (month <= 2) year - 1 else year
        val era = (if (y >= 0) y else y - 399) / 400
        val yoe = y - era * 400
        val doy = (153 * (month + if (month > 2) -3 else 9) + 2) / 5 + day - 1
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
        return era * 146_097L + doe - 719_468L
    }

    /** Fails the read once more than [MAX_XMLTV_BYTES] came through. */
    private class Capped(input: InputStream) : FilterInputStream(input) {
        private var total = 0L

        override fun read(): Int = super.read().also { if (it >= 0) count(1) }

        override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { if (it > 0) count(it) }

        private fun count(n: Int) {
            total += n
            if (total > MAX_XMLTV_BYTES) throw IOException("Guía demasiado grande")
        }
    }
}
