package core

/**
 * Categories of watched items that the history dialog lists before the recent queries. The program
 * records no watch history, so there are none and the dialog offers the recent queries.
 */
enum class HistoryCategory(@JvmField val titleRes: Int)
