package com.torverix.popplayer

/** Modelo interno de un canal. */
data class Channel(
    val id: String,
    val name: String,
    val logo: String?,
    val streamUrl: String,      // URL lista para reproducir
    val categoryId: String?,
    // ── Programme guide: EPG id (M3U tvg-id, Xtream epg_channel_id) and catch-up ──
    val epgId: String? = null,
    /** Days of catch-up (Xtream tv_archive_duration when tv_archive is 1, M3U catchup-days); 0 = none. */
    val archiveDays: Int = 0,
    /** M3U `catchup` type (default, append, shift) and `catchup-source` template. */
    val catchup: String? = null,
    val catchupSource: String? = null,
) : core.CatalogEntry(name)
