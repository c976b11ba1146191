package app

/**
 * A loaded guide kept in [GuideLruCache]: valid until [expiresAt] (SystemClock.elapsedRealtime)
 * for windows inside [rangeStart, rangeEnd], with the state of the load that made it.
 */
data class GuideCacheEntry(
    val data: GuideData,
    val expiresAt: Long,
    val rangeStart: Long,
    val rangeEnd: Long,
    val loadedUrls: Set<String>,
    val prefetchIndex: Int,
    val sourceInfo: EpgSourceInfo?,
    val titleRes: Int,
    val statusRes: Int,
    val playlistKey: String,
    val channelsIdentity: Int,
)
