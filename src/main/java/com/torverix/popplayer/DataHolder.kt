package com.torverix.popplayer

/**
 * Process-wide holder for the selected playlist, its client and the loaded content.
 */
object DataHolder {
    @JvmField
    var playlist: PlaylistConfig? = null
    @JvmField
    var xtream: XtreamClient? = null
    @JvmField
    var deviceName: String = ""
    // Live: categories + channels by category + flat channel list
    var liveCategories: List<Category> = emptyList()
    var liveByCategory: Map<String, List<Channel>> = emptyMap()
    @JvmField
    var allLive: List<Channel> = emptyList()
    @JvmField
    var vod: List<Channel> = emptyList()
    var localParsed: M3uParser.Parsed? = null

    var oneTimePlaylistImport: Boolean = false

    var importedLocalParsed: M3uParser.Parsed? = null

    var importedPlaylistUri: String? = null

    /** Guide (XMLTV) URLs named by the M3U playlist's header (`url-tvg`, `x-tvg-url`); empty otherwise. */
    @JvmField
    var epgUrls: List<String> = emptyList()

    /**
     * Content warning for the current content; cleared by [clearContent].
     */
    @Volatile
    var contentWarning: String? = null

    /**
     * Resets only the loaded lists and the warning. Playlist, client, device name and the parsed
     * or imported data keep their values.
     */
    fun clearContent() {
        liveCategories = emptyList()
        epgUrls = emptyList()
        liveByCategory = emptyMap()
        allLive = emptyList()
        vod = emptyList()
        series = emptyList()
        movies = emptyList()
        contentWarning = null
    }

    // ── Catalogue search (CatalogSearchActivity) ─────────────────────────────

    /** Series of the Xtream provider, loaded whole by [XtreamClient.searchSeries] the first time. */
    @JvmField
    var series: List<SeriesItem> = emptyList()

    /**
     * Stable id of the current playlist: the same list always gives the same id, so what is kept
     * per playlist (search history, the guide's sources) is found again after a restart. It is the
     * key the guide screen stores its sources under (app.StaticInitializer 6).
     */
    @JvmStatic
    val playlistId: String?
        get() = playlist?.let(::playlistIdOf)

    /** The stable id of the playlist [p] (see [playlistId]); recordings are bound to it too. */
    fun playlistIdOf(p: PlaylistConfig): String =
        app.Digests.hash(listOf(p.type, p.host, p.user, p.m3uUrl).joinToString("\n"))

    /** Loaded movies by category id (the catalogue search passes the categories on when it opens one). */
    @JvmStatic
    fun vodCategories(): Map<String, List<Channel>> = vod.groupBy { it.categoryId.orEmpty() }

    /** Loaded series by category id. */
    @JvmStatic
    fun seriesCategories(): Map<String, List<SeriesItem>> = series.groupBy { it.categoryId.orEmpty() }

    // ── Programme guide (GuideActivity) ──
    /** Profile part of the guide's option keys; the program has one profile. */
    const val profileId = "default"

    // ── Media catalogue (MediaCatalogActivity) ──
    /** The one scope of the one saved playlist; it keys the watch history with the playlist. */
    @JvmField
    var scope: String = Prefs.MAIN_SCOPE

    /** The provider's movies with their metadata, as the catalogue loaded them. */
    @JvmField
    var movies: List<core.MediaItem> = emptyList()

    /** Episodes outside Xtream: no playlist type of the program lists them, so always empty. */
    @JvmField
    val episodes: List<core.MediaItem> = emptyList()

    /** A screen's hold on this state while it lives; nothing is trimmed, so closing does nothing. */
    fun acquire(): AutoCloseable = AutoCloseable {}
}
