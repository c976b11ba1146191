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
        contentWarning = null
    }

    // ── Catalogue search (CatalogSearchActivity) ─────────────────────────────

    /** Series of the Xtream provider, loaded whole by [XtreamClient.searchSeries] the first time. */
    @JvmField
    var series: List<SeriesItem> = emptyList()

    /**
     * Stable id of the current playlist: the same list always gives the same id, so settings kept
     * per playlist (the search history) find it again after a restart.
     */
    @JvmStatic
    val playlistId: String?
        get() = playlist?.let { p ->
            java.security.MessageDigest.getInstance("SHA-256")
                .digest("${p.type}|${p.host}|${p.user}|${p.m3uUrl}".toByteArray())
                .take(8).joinToString("") { "%02x".format(it) }
        }

    /** (Until the guide branch, which writes it, is merged.) */
    fun retain(): AutoCloseable = AutoCloseable {}

    /** Loaded movies by category id (the catalogue search passes the categories on when it opens one). */
    @JvmStatic
    fun vodCategories(): Map<String, List<Channel>> = vod.groupBy { it.categoryId.orEmpty() }

    /** Loaded series by category id. */
    @JvmStatic
    fun seriesCategories(): Map<String, List<SeriesItem>> = series.groupBy { it.categoryId.orEmpty() }
}
