package app

/** Display options of the guide, stored as Int preferences; [options] are the allowed values. */
enum class GuideOption(val defaultValue: Int, val options: List<Int>) {
    /** Width of the channel column in dp. */
    COLUMN_WIDTH(150, listOf(120, 150, 180, 220)),

    /** 0 = the locale's clock, 12 or 24 hours. */
    CLOCK(0, listOf(0, 12, 24)),

    /** Progress bar on airing programmes: 0 = off, 1 = on. */
    PROGRESS(1, listOf(0, 1)),
}
