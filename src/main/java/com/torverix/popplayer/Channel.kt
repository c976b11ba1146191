package com.torverix.popplayer

/** Modelo interno de un canal. */
data class Channel(
    val id: String,
    val name: String,
    val logo: String?,
    val streamUrl: String,      // URL lista para reproducir
    val categoryId: String?
) : core.CatalogEntry(name)
