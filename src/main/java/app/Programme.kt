package app

/**
 * One XMLTV programme. [channel] is the XMLTV channel id as the file gives it; [start] and [end]
 * are epoch milliseconds, half-open [start, end).
 */
data class Programme(
    val channel: String,
    val start: Long,
    val end: Long,
    val title: String,
    val description: String?,
)
