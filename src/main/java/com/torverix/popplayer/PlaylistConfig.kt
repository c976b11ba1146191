package com.torverix.popplayer

/**
 * Playlist source configuration: either a server given by host, user and password,
 * or an M3U playlist URL.
 */
data class PlaylistConfig(
    @JvmField
    val type: String,
    val host: String?,
    val user: String?,
    val pass: String?,
    val m3uUrl: String?
)
