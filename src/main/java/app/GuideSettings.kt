package app

/** Guide behaviour the app does not let the user change. */
class GuideSettings {
    /** Whether more guide sources are fetched in the background while the guide is open. */
    fun prefetchEnabled(): Boolean = true

    /** Hours of past programmes the guide lets the user go back. */
    fun historyHours(): Int = 24

    fun showDescriptions(): Boolean = true
}
