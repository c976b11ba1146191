package app

/** One guide source URL that may be loaded, with what is known of it. */
data class EpgCandidate(val url: String, val info: EpgSourceInfo?)
