package core

/** A movie, episode or series of the catalogue, found by its title ([com.torverix.popplayer.Channel], [com.torverix.popplayer.SeriesItem]). */
abstract class CatalogEntry(@JvmField val title: String)
