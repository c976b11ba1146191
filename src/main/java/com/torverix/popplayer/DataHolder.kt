package com.torverix.popplayer

/**
 * Process-wide holder for the selected playlist, its client and the loaded content.
 */
object DataHolder {
    var playlist: PlaylistConfig? = null
    var xtream: XtreamClient? = null
    var deviceName: String = ""
    // Live: categories + channels by category + flat channel list
    var liveCategories: List<Category> = emptyList()
    var liveByCategory: Map<String, List<Channel>> = emptyMap()
    var allLive: List<Channel> = emptyList()
    var vod: List<Channel> = emptyList()
    var localParsed: M3uParser.Parsed? = null

    var oneTimePlaylistImport: Boolean = false

    var importedLocalParsed: M3uParser.Parsed? = null

    var importedPlaylistUri: String? = null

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
        liveByCategory = emptyMap()
        allLive = emptyList()
        vod = emptyList()
        contentWarning = null
    }

    // ── Programme guide (GuideActivity's app.AppState) ──────────────────────
    /** Profile part of the guide's option keys; the program has one profile. */
    const val profileId = "default"

    /**
     * A screen's hold on the shared content while it is open. The content is process-wide and
     * stays loaded either way, so closing the handle has nothing to release.
     */
    fun retain(): AutoCloseable = AutoCloseable {}
}
