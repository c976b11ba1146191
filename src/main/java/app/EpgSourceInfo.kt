package app

/** The source that gave the shown guide: its URL. */
data class EpgSourceInfo(val url: String)
