package com.torverix.popplayer

data class SeriesItem(
    @JvmField
    val id: String,
    @JvmField
    val name: String,
    @JvmField
    val cover: String?,
    val categoryId: String?,
    /** The provider's rating, genre and date (media catalogue); null where a list has none. */
    @JvmField
    val metadata: core.MediaMetadata? = null,
) : core.CatalogEntry(name)
