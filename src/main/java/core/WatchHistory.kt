package core

import android.content.Context
import com.torverix.popplayer.PlaylistConfig
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

/** One title played from the media catalogue, with the times it was started (epoch ms, newest last). */
class WatchEntry(
    @JvmField val title: String,
    @JvmField val url: String,
    @JvmField val art: String?,
    val isEpisode: Boolean,
    @JvmField val seriesId: String?,
    @JvmField val plays: List<Long>,
)

/**
 * The watch history that PlayerActivity records when the catalogue starts it with `watch_history`:
 * one JSON list per playlist and scope in the `watch_progress` preferences, newest title first.
 */
class WatchHistoryStore(ctx: Context) {
    private val sp = ctx.applicationContext.getSharedPreferences("watch_progress", Context.MODE_PRIVATE)

    fun load(key: String): List<WatchEntry> {
        val arr = try { JSONArray(sp.getString(key, null) ?: return emptyList()) } catch (_: Exception) { return emptyList() }
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val plays = o.optJSONArray("plays") ?: JSONArray()
            WatchEntry(o.optString("title"), o.optString("url"), o.optString("art").ifEmpty { null },
                o.optBoolean("episode"), o.optString("series_id").ifEmpty { null },
                (0 until plays.length()).map { plays.optLong(it) })
        }
    }

    /** Moves the title to the front and adds a play now; keeps [MAX_ENTRIES] titles and [MAX_PLAYS] plays each. */
    @Synchronized
    fun record(key: String, title: String, url: String, art: String?, episode: Boolean, seriesId: String?) {
        val old = load(key)
        val plays = (old.firstOrNull { it.url == url }?.plays.orEmpty() + System.currentTimeMillis()).takeLast(MAX_PLAYS)
        val entries = listOf(WatchEntry(title, url, art, episode, seriesId, plays)) + old.filter { it.url != url }
        val arr = JSONArray()
        entries.take(MAX_ENTRIES).forEach { e ->
            arr.put(JSONObject().put("title", e.title).put("url", e.url).put("art", e.art ?: "")
                .put("episode", e.isEpisode).put("series_id", e.seriesId ?: "").put("plays", JSONArray(e.plays)))
        }
        sp.edit().putString(key, arr.toString()).apply()
    }

    companion object {
        private const val MAX_ENTRIES = 50
        private const val MAX_PLAYS = 100

        /** The store key of a playlist and scope; a digest, so the password is not written to disk. */
        @JvmStatic
        fun keyFor(session: PlaylistConfig, scope: String): String {
            val raw = listOf(scope, session.type, session.host, session.user, session.pass, session.m3uUrl).joinToString("\u0000")
            val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
            return "history_" + digest.joinToString("") { "%02x".format(it) }.take(32)
        }
    }
}
