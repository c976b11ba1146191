package com.torverix.popplayer

data class SeriesItem(
    val id: String,
    val name: String,
    val cover: String?,
    val categoryId: String?,
) : core.CatalogEntry(name)
