package app

/** The source that gave the shown guide: its URL and when it was saved (0 if never). */
data class EpgSourceInfo(val url: String, val savedAt: Long)
