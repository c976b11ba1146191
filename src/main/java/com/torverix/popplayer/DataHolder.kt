package com.torverix.popplayer

/**
 * Process-wide holder for the selected playlist, its client and the loaded content.
 */
object DataHolder {
    @JvmField
    var playlist: PlaylistConfig? = null
    var xtream: XtreamClient? = null
    @JvmField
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
        contentWarning = null
    }
}
