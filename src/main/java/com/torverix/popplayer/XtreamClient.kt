/*
 * Fetches an Xtream provider's catalogue as JSON over ApiClient and turns it into the app's
 * Channel, Category, SeriesItem and core.MediaItem lists, storing many of them in DataHolder. Each
 * request goes through getJson, which parses the body as a JSONArray or JSONObject and keeps the
 * in-flight Call in activeCalls so that cancelPending can cancel it. loadHome chains four
 * requests, each started from the previous one's callback, while loadMovies and the listener form
 * of loadSeries each make a single request. These three read generation when they start and drop
 * any answer that arrives after cancelPending has bumped it. The parse helpers read every field
 * through optText and cap how many array entries they look at with the companion limits.
 */
package com.torverix.popplayer

import android.util.Base64
import okhttp3.Call
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.text.Charsets

/**
 * Holds one provider's credentials and the cancellation state that every request shares; a null
 * host, user or pass in cfg becomes an empty string.
 */
class XtreamClient(private val cfg: PlaylistConfig) {
    private val base: String
    private val user: String = cfg.user.orEmpty()
    private val pass: String = cfg.pass.orEmpty()
    /**
     * cancelPending bumps this counter; a loader that copied it before its first request compares
     * it again in each callback, so answers from before a cancel are ignored.
     */
    private val generation = AtomicInteger(0)
    /**
     * A copy-on-write list lets cancelPending loop over the calls while callbacks remove finished
     * ones.
     */
    private val activeCalls = CopyOnWriteArrayList<Call>()

    init {
        base = XtreamUrls.base(cfg.host.orEmpty())
    }

    private fun api(action: String?, extraQuery: String = ""): String =
        XtreamUrls.api(base, user, pass, action, extraQuery)

    fun liveStreamUrl(streamId: String): String =
        XtreamUrls.live(base, user, pass, streamId)

    fun cancelPending() {
        // The generation is bumped before the calls are cancelled, so a callback racing with the
        // cancel already sees the new value and returns; runCatching stops one failing cancel from
        // ending the loop over the rest.
        generation.incrementAndGet()
        for (call in activeCalls) {
            runCatching { call.cancel() }
        }
        activeCalls.clear()
    }

    /**
     * A body that starts with '[' becomes a JSONArray and anything else a JSONObject; unparsable
     * text becomes a generic failure, while transport errors pass through unchanged.
     */
    private fun getJson(url: String, cb: (Result<Any?>) -> Unit) {
        // The Call is only known after ApiClient.get returns, so the callback reaches it through
        // this one-slot array.
        val holder = arrayOfNulls<Call>(1)
        val done = AtomicBoolean(false)
        holder[0] = ApiClient.get(url, MAX_JSON_BYTES) { res ->
            done.set(true)
            // If the callback runs before holder[0] is assigned, nothing is removed here, and the
            // done flag checked below keeps the call out of activeCalls.
            holder[0]?.let { activeCalls.remove(it) }
            val body = res.getOrNull()
            val err = res.exceptionOrNull()
            @Suppress("ThrowableNotThrown")
            if (err != null) {
                cb(Result.failure(err))
                return@get
            }
            try {
                // A body that is not a String makes the cast throw, which ends in the generic
                // failure below.
                val s = (body as String).trim()
                cb(Result.success(if (s.startsWith("[")) JSONArray(s) else JSONObject(s)))
            } catch (e: Exception) {
                cb(Result.failure(Exception("Respuesta del proveedor no válida")))
            }
        }
        // The call is only registered if it has not finished yet, so a completed call never stays
        // in activeCalls.
        if (!done.get()) holder[0]?.let { activeCalls.add(it) }
    }

    /**
     * A failed category or movie request only adds a text to DataHolder.contentWarning, while a
     * failed auth or live-stream request ends the load with a failure; cb is never called if a
     * cancel happens in between.
     */
    fun loadHome(cb: (Result<Unit>) -> Unit) {
        if (base.isBlank()) {
            cb(Result.failure(Exception("El proveedor no tiene servidor configurado")))
            return
        }
        // Every nested callback compares the current generation against this copy.
        val gen = generation.get()
        DataHolder.contentWarning = null
        // Sin acción: la respuesta contiene user_info con el estado de autenticación
        getJson(api(null)) { authRes ->
            if (gen != generation.get()) return@getJson
            // auth must be exactly 1; a missing user_info, an answer that is not an object and a
            // failed request all count as a rejection.
            val authOk = (authRes.getOrNull() as? JSONObject)
                ?.optJSONObject("user_info")
                ?.optInt("auth", 0) == 1
            if (!authOk) {
                cb(Result.failure(Exception("El proveedor rechazó el usuario/contraseña")))
                return@getJson
            }

            getJson(api("get_live_categories")) { catsRes ->
                if (gen != generation.get()) return@getJson
                val categoriesOk = catsRes.isSuccess
                // A failed request gives an empty category list instead of ending the load.
                val cats = if (categoriesOk) parseCategories(catsRes.getOrNull() as? JSONArray) else emptyList()
                getJson(api("get_live_streams")) { channelsRes ->
                    if (gen != generation.get()) return@getJson
                    val channelsRoot = channelsRes.getOrNull()
                    // Live streams are required: a failure or an answer that is not an array ends
                    // the load, keeping the request's own error when there is one.
                    if (!channelsRes.isSuccess || channelsRoot !is JSONArray) {
                        cb(Result.failure(channelsRes.exceptionOrNull() ?: Exception("El proveedor no devolvió canales en directo")))
                        return@getJson
                    }
                    val streams = parseLiveStreams(channelsRoot)
                    // Live data is stored before the movie request, so it stays updated even if
                    // that last step is cancelled.
                    DataHolder.liveCategories = cats
                    DataHolder.allLive = streams
                    // Channels without a category are grouped under the empty-string key.
                    DataHolder.liveByCategory = streams.groupBy { it.categoryId ?: "" }

                    val warnings = ArrayList<String>()
                    if (!categoriesOk) warnings.add("No se pudieron cargar las categorías; usa «Todos los canales».")

                    getJson(api("get_vod_streams")) { vodRes ->
                        if (gen != generation.get()) return@getJson
                        val vodList = if (vodRes.isSuccess) parseVodStreams(vodRes.getOrNull() as? JSONArray) else emptyList()
                        if (vodRes.isFailure) warnings.add("Las películas no están disponibles ahora.")
                        if (streams.isEmpty()) warnings.add("El proveedor no devolvió canales en directo.")
                        DataHolder.vod = vodList
                        // If both categories and movies failed, the two texts are joined by one
                        // space; with no warnings the field is set to null.
                        DataHolder.contentWarning = warnings.joinToString(" ").ifEmpty { null }
                        cb(Result.success(Unit))
                    }
                }
            }
        }
    }

    /**
     * Reads a field as text whatever its JSON type: 123 gives "123" and true gives "true", while a
     * missing key, JSON null, an object or an array give the empty string.
     */
    private fun optText(obj: JSONObject, key: String): String {
        val v = obj.opt(key) ?: return ""
        if (v == JSONObject.NULL) return ""
        return when (v) {
            is String -> v
            is Number, is Boolean -> v.toString()
            else -> ""
        }
    }

    /**
     * At most MAX_CATEGORIES raw entries are examined; entries that are not objects or have a
     * blank id are skipped, and for a repeated id the first entry wins.
     */
    private fun parseCategories(arr: JSONArray?): List<Category> {
        if (arr == null) return emptyList()
        val out = ArrayList<Category>()
        val seen = HashSet<String>()
        for (i in 0 until arr.length().coerceAtMost(MAX_CATEGORIES)) {
            val o = arr.optJSONObject(i) ?: continue
            val id = optText(o, "category_id").trim()
            if (id.isEmpty() || !seen.add(id)) continue
            out.add(Category(id, optText(o, "category_name").trim().ifEmpty { "Sin categoría" }))
        }
        return out
    }

    private fun parseLiveStreams(arr: JSONArray?): List<Channel> {
        if (arr == null) return emptyList()
        val out = ArrayList<Channel>()
        for (i in 0 until arr.length().coerceAtMost(MAX_LIVE_STREAMS)) {
            val o = arr.optJSONObject(i) ?: continue
            val id = optText(o, "stream_id").trim()
            if (id.isEmpty()) continue
            out.add(Channel(
                id = id,
                name = optText(o, "name").trim().ifEmpty { "Canal sin nombre" },
                logo = optText(o, "stream_icon").trim().ifEmpty { null },
                streamUrl = liveStreamUrl(id),
                epgId = optText(o, "epg_channel_id").trim().ifEmpty { null },
                archiveDays = if (optText(o, "tv_archive").trim() == "1") optText(o, "tv_archive_duration").trim().toIntOrNull() ?: 0 else 0,
                categoryId = optText(o, "category_id").trim().ifEmpty { null }
            ))
        }
        return out
    }

    /**
     * Works like the live parser, but builds movie URLs with the entry's container extension,
     * which falls back to mp4 when blank.
     */
    private fun parseVodStreams(arr: JSONArray?): List<Channel> {
        if (arr == null) return emptyList()
        val out = ArrayList<Channel>()
        for (i in 0 until arr.length().coerceAtMost(MAX_VOD_STREAMS)) {
            val o = arr.optJSONObject(i) ?: continue
            val id = optText(o, "stream_id").trim()
            if (id.isEmpty()) continue
            val ext = optText(o, "container_extension").trim().ifEmpty { "mp4" }
            out.add(Channel(
                id = id,
                name = optText(o, "name").trim().ifEmpty { "Película sin nombre" },
                logo = optText(o, "stream_icon").trim().ifEmpty { null },
                streamUrl = XtreamUrls.movie(base, user, pass, id, ext),
                categoryId = optText(o, "category_id").trim().ifEmpty { null }
            ))
        }
        return out
    }

    /** Categorías de series (Xtream: get_series_categories). */
    fun loadSeriesCategories(cb: (Result<List<Category>>) -> Unit) {
        // This request does not check generation; an answer that is not an array still succeeds,
        // with an empty list.
        getJson(api("get_series_categories")) { res ->
            val body = res.getOrNull()
            @Suppress("ThrowableNotThrown")
            if (res.isFailure) {
                // isFailure guarantees an exception, so the !! cannot throw here.
                cb(Result.failure(res.exceptionOrNull()!!))
                return@getJson
            }
            cb(Result.success(parseCategories(body as? JSONArray)))
        }
    }

    /** Series de una categoría (Xtream: get_series). */
    fun loadSeries(categoryId: String, cb: (Result<List<SeriesItem>>) -> Unit) {
        getJson(api("get_series", "&category_id=" + XtreamUrls.encodeQueryComponent(categoryId))) { res ->
            val root = res.getOrNull()
            if (!res.isSuccess || root !is JSONArray) {
                cb(Result.failure(res.exceptionOrNull() ?: Exception("Respuesta de series no válida")))
                return@getJson
            }
            val out = ArrayList<SeriesItem>()
            for (i in 0 until root.length().coerceAtMost(MAX_SERIES)) {
                val o = root.optJSONObject(i) ?: continue
                val cat = optText(o, "category_id").trim()
                // The category is checked again locally: entries with a different non-blank
                // category_id are dropped, and entries with none are kept.
                if (cat.isNotEmpty() && cat != categoryId) continue
                val id = optText(o, "series_id").trim()
                if (id.isEmpty()) continue
                out.add(SeriesItem(
                    id = id,
                    name = optText(o, "name").trim().ifEmpty { "Serie sin nombre" },
                    cover = optText(o, "cover").trim().ifEmpty { null },
                    categoryId = cat.ifEmpty { null }
                ))
            }
            cb(Result.success(out))
        }
    }

    /** Episodios de una serie, aplanados y ordenados por nombre (Xtream: get_series_info → episodes). */
    fun loadEpisodes(seriesId: String, cb: (Result<List<Channel>>) -> Unit) {
        // The episodes object is keyed by season, with an array under each key; all seasons are
        // flattened into one list that holds at most MAX_EPISODES in total.
        getJson(api("get_series_info", "&series_id=" + XtreamUrls.encodeQueryComponent(seriesId))) { res ->
            val root = res.getOrNull()
            if (!res.isSuccess || root !is JSONObject) {
                cb(Result.failure(res.exceptionOrNull() ?: Exception("Respuesta de episodios no válida")))
                return@getJson
            }
            val episodes = root.optJSONObject("episodes")
            val out = ArrayList<Channel>()
            if (episodes != null) {
                val seasons = episodes.keys()
                while (seasons.hasNext() && out.size < MAX_EPISODES) {
                    val season = seasons.next()
                    val arr = episodes.optJSONArray(season) ?: continue
                    // The bound for each season shrinks by what earlier seasons added, so the
                    // total never goes past MAX_EPISODES.
                    for (i in 0 until arr.length().coerceAtMost(MAX_EPISODES - out.size)) {
                        val e = arr.optJSONObject(i) ?: continue
                        val epId = optText(e, "id").trim()
                        if (epId.isEmpty()) continue
                        val ext = optText(e, "container_extension").trim().ifEmpty { "mp4" }
                        // The episode's own season field wins, then the season key if it is
                        // numeric, else 0; episode_num falls back to the 1-based position in the
                        // array.
                        val seasonNum = e.optInt("season", season.toIntOrNull() ?: 0)
                        val epNum = e.optInt("episode_num", i + 1)
                        val epTitle = optText(e, "title").trim()
                        // Season 2, episode 3 with title "Piloto" gives "T2 · E3 — Piloto";
                        // without a title the label ends after E3.
                        val label = buildString {
                            append("T").append(seasonNum).append(" · E").append(epNum)
                            if (epTitle.isNotEmpty()) append(" — ").append(epTitle)
                        }
                        out.add(Channel(
                            id = epId,
                            name = label,
                            logo = null,
                            streamUrl = XtreamUrls.series(base, user, pass, epId, ext),
                            categoryId = season // agrupa por temporada vía categoryId
                        ))
                    }
                }
            }
            // The list is sorted by comparing the label strings, across all seasons at once.
            out.sortBy { it.name }
            cb(Result.success(out))
        }
    }

    // ── Media catalogue (MediaCatalogActivity) ──
    private var catalogListener: ((List<core.MediaItem>) -> Unit)? = null

    /** A client whose movie lists also go to [listener] (core.SessionCallback, core.ClientStateListener). */
    constructor(cfg: PlaylistConfig, listener: Any?) : this(cfg) {
        // Uses the same setter that later rebinding uses.
        bindCatalogListener(listener)
    }

    @Suppress("UNCHECKED_CAST")
    fun bindCatalogListener(listener: Any?) {
        // The listener is stored as a function that takes a movie list; null clears it.
        catalogListener = listener as ((List<core.MediaItem>) -> Unit)?
    }

    fun cancel() = cancelPending()

    /**
     * All movies (get_vod_streams) with the provider's rating and added date. The same list becomes
     * the program's movie list (DataHolder.vod), as loadHome makes it.
     */
    @Suppress("UNUSED_PARAMETER")
    fun loadMovies(ctx: android.content.Context, level: core.DetailLevel, cb: core.LoadCallback) {
        // The parsed Channels replace DataHolder.vod, then catalogListener and finally cb receive
        // the movies; ctx and level are not read.
        val gen = generation.get()
        getJson(api("get_vod_streams")) { res ->
            if (gen != generation.get()) return@getJson
            val root = res.getOrNull()
            // Only an array counts, so a successful object answer also fails with the generic
            // message.
            if (root !is JSONArray) {
                cb.onFailed(res.exceptionOrNull() ?: Exception("Respuesta de películas no válida"))
                return@getJson
            }
            val channels = parseVodStreams(root)
            val meta = HashMap<String, core.MediaMetadata>()
            // Walks the same capped range as parseVodStreams, so every kept movie finds its
            // metadata; for a repeated stream_id the later entry's metadata wins.
            for (i in 0 until root.length().coerceAtMost(MAX_VOD_STREAMS)) {
                val o = root.optJSONObject(i) ?: continue
                meta[optText(o, "stream_id").trim()] = parseMetadata(o, "added")
            }
            val movies = channels.map { core.MediaItem(it.name, it.logo, it.streamUrl, meta[it.id]) }
            DataHolder.vod = channels
            catalogListener?.invoke(movies)
            cb.onLoaded(movies)
        }
    }

    /** Series (get_series; all of them without [categoryId]) whose name holds [query], at most [limit]. */
    @Suppress("UNUSED_PARAMETER")
    fun loadSeries(categoryId: String?, query: String, limit: Int, cb: core.LoadCallback, remote: Boolean) {
        // The name must contain query, ignoring case; the loop stops once limit items are
        // collected, remote is not read, and entries are not checked against categoryId again.
        val gen = generation.get()
        // With a null categoryId, no category_id parameter is sent.
        val extra = categoryId?.let { "&category_id=" + XtreamUrls.encodeQueryComponent(it) }.orEmpty()
        getJson(api("get_series", extra)) { res ->
            if (gen != generation.get()) return@getJson
            val root = res.getOrNull()
            if (root !is JSONArray) {
                cb.onFailed(res.exceptionOrNull() ?: Exception("Respuesta de series no válida"))
                return@getJson
            }
            val out = ArrayList<SeriesItem>()
            for (i in 0 until root.length().coerceAtMost(MAX_SERIES)) {
                val item = parseSeriesItem(root.optJSONObject(i) ?: continue) ?: continue
                if (!item.name.contains(query, true)) continue
                out.add(item)
                if (out.size >= limit) break
            }
            cb.onLoaded(out)
        }
    }

    /** One series of a get_series answer, with the provider's metadata; null without an id. */
    private fun parseSeriesItem(o: JSONObject): SeriesItem? {
        // Series take their date from last_modified, while movies use added.
        val id = optText(o, "series_id").trim()
        if (id.isEmpty()) return null
        return SeriesItem(id, optText(o, "name").trim().ifEmpty { "Serie sin nombre" }, optText(o, "cover").trim().ifEmpty { null },
            optText(o, "category_id").trim().ifEmpty { null }, parseMetadata(o, "last_modified"))
    }

    /** The provider's rating (out of 10; 0 means unrated), genre and date given in seconds under [dateKey]. */
    private fun parseMetadata(o: JSONObject, dateKey: String): core.MediaMetadata {
        // A rating of "7.5" gives 7.5 and the label "★ 7,5", with the Spanish decimal comma; "0",
        // a negative or a non-numeric rating gives null for both.
        val rating = optText(o, "rating").trim().toDoubleOrNull()?.takeIf { it > 0 }
        return core.MediaMetadata(
            rating = rating,
            ratingLabel = rating?.let { String.format(java.util.Locale("es"), "★ %.1f", it) },
            genre = optText(o, "genre").trim().ifEmpty { null },
            added = optText(o, dateKey).trim().toLongOrNull()?.takeIf { it > 0 }?.times(1000),
        )
    }

    /** Programa actual/siguiente de un canal (Xtream: get_short_epg). */
    fun loadShortEpg(streamId: String, cb: (EpgNowNext?) -> Unit) {
        // Any failure or missing listings gives null rather than an error; only the first
        // MAX_EPG_LISTINGS entries are examined.
        getJson(api("get_short_epg", "&stream_id=" + XtreamUrls.encodeQueryComponent(streamId))) { res ->
            val root = res.getOrNull() as? JSONObject
            val list = root?.optJSONArray("epg_listings")
            if (list == null || list.length() == 0) {
                cb(null); return@getJson
            }
            // Listing timestamps are in seconds, so the current time is converted to match.
            val nowSec = System.currentTimeMillis() / 1000
            var nowTitle: String? = null
            var nextTitle: String? = null
            for (i in 0 until list.length().coerceAtMost(MAX_EPG_LISTINGS)) {
                val e = list.optJSONObject(i) ?: continue
                val start = e.optLong("start_timestamp", -1)
                val stop = e.optLong("stop_timestamp", -1)
                val title = decodeTitle(optText(e, "title"))
                when {
                    // At nowSec 1000, a listing from 900 to 1100 becomes the current title, and
                    // the first listing starting after 1000 becomes the next one and ends the
                    // scan; a missing start_timestamp defaults to -1 and matches no branch.
                    start in 1..nowSec && nowSec < stop && nowTitle == null -> nowTitle = title
                    start > nowSec && nowTitle != null -> { nextTitle = title; break }
                    start > nowSec && nowTitle == null -> { nextTitle = title; break }
                }
            }
            // The result is null only when neither a current nor a next title was found.
            cb(if (nowTitle != null || nextTitle != null) EpgNowNext(nowTitle, nextTitle) else null)
        }
    }

    /** Xtream suele codificar títulos en base64; se decodifica si parece base64. */
    private fun decodeTitle(raw: String): String {
        // Base64.decode throws on text that is not base64, and the decoder from newDecoder throws
        // on invalid UTF-8 because it reports errors by default; both cases fall back to the raw
        // title.
        if (raw.isEmpty()) return raw
        return try {
            val decoded = Charsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(Base64.decode(raw, Base64.DEFAULT))).toString()
            // Heurística: era base64 si decodifica como UTF-8 válido, sin caracteres de control y con letras normales.
            if (decoded.any { it.isLetterOrDigit() } && decoded.none { it.isISOControl() }) decoded else raw
        } catch (_: Exception) {
            raw
        }
    }

    // ── Catalogue search (CatalogSearchActivity) ─────────────────────────────

    /** The catalogue search hands its clients a listener; this client has no events to report to it. */
    constructor(cfg: PlaylistConfig, @Suppress("UNUSED_PARAMETER") listener: core.ClientListener?) : this(cfg)

    /** Runs [task] now: the client needs no session set up first, so [refresh] changes nothing. */
    fun execute(@Suppress("UNUSED_PARAMETER") refresh: Boolean, task: Runnable) = task.run()

    /**
     * Movies whose name contains [query] (as the catalogue search matches: core.QueryFilter 2), at
     * most [limit]: from the loaded movies, or with [remote] from the provider's list fetched now.
     * [cb] gets the list or the failure.
     */
    fun searchMovies(query: String, limit: Int, remote: Boolean, cb: core.VodSearchCallback) {
        val match = core.QueryFilter(2, query)
        // pick keeps the first limit Channels that match, in list order.
        val pick = { all: List<Channel> -> all.filter { match.invoke(it) }.take(limit) }
        // Without remote, the filter runs on whatever loadHome or loadMovies last stored; a remote
        // fetch does not update DataHolder.vod.
        if (!remote) { cb.deliver(pick(DataHolder.vod)); return }
        getJson(api("get_vod_streams")) { res ->
            val root = res.getOrNull()
            // deliver receives either the filtered list or the Throwable.
            cb.deliver(if (root is JSONArray) pick(parseVodStreams(root))
                else res.exceptionOrNull() ?: Exception("Respuesta de películas no válida"))
        }
    }

    /**
     * Series whose name contains [query] (core.QueryFilter 2), at most [limit], of one category or
     * of all when [categoryId] is null. All series are fetched once (Xtream get_series) and kept
     * in [DataHolder.series]; [remote] fetches them again.
     */
    fun searchSeries(categoryId: String?, query: String, limit: Int, remote: Boolean, cb: (Result<List<SeriesItem>>) -> Unit) {
        // No category is sent in the request; categoryId is applied in pick, so one cached list
        // serves every category.
        val match = core.QueryFilter(2, query)
        val pick = { all: List<SeriesItem> ->
            all.filter { (categoryId == null || it.categoryId == categoryId) && match.invoke(it) }.take(limit)
        }
        // An empty cache also triggers a fetch, even without remote.
        if (!remote && DataHolder.series.isNotEmpty()) { cb(Result.success(pick(DataHolder.series))); return }
        getJson(api("get_series")) { res ->
            val root = res.getOrNull()
            if (root !is JSONArray) {
                cb(Result.failure(res.exceptionOrNull() ?: Exception("Respuesta de series no válida")))
                return@getJson
            }
            val all = ArrayList<SeriesItem>()
            for (i in 0 until root.length().coerceAtMost(MAX_SERIES)) {
                all.add(parseSeriesItem(root.optJSONObject(i) ?: continue) ?: continue)
            }
            // The full list is cached, not the filtered result.
            DataHolder.series = all
            cb(Result.success(pick(all)))
        }
    }

    /**
     * Adapts the result for core.SeriesSearchCallback: deliver gets the list on success or the
     * exception on failure.
     */
    fun searchSeries(categoryId: String?, query: String, limit: Int, cb: core.SeriesSearchCallback, remote: Boolean) =
        searchSeries(categoryId, query, limit, remote) { res -> cb.deliver(res.getOrNull() ?: res.exceptionOrNull()) }

    companion object {
        /**
         * 16 MiB, passed to ApiClient.get for every request.
         */
        private const val MAX_JSON_BYTES = 16L * 1024 * 1024
        /**
         * Most caps below limit how many raw array entries are examined; MAX_EPISODES instead
         * limits how many episodes are kept across all seasons.
         */
        private const val MAX_LIVE_STREAMS = 50_000
        private const val MAX_VOD_STREAMS = 50_000
        private const val MAX_CATEGORIES = 2_000
        private const val MAX_SERIES = 2_000
        private const val MAX_EPISODES = 5_000
        private const val MAX_EPG_LISTINGS = 20
    }
}
