package com.torverix.popplayer

/**
 * Playlist source configuration: either a server given by host, user and password,
 * or an M3U playlist URL.
 */
data class PlaylistConfig(
    @JvmField
    val type: String,
    @JvmField
    val host: String?,
    @JvmField
    val user: String?,
    @JvmField
    val pass: String?,
    @JvmField
    val m3uUrl: String?
)
