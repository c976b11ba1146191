package app

import com.torverix.popplayer.DataHolder

/**
 * Lazily made values that need no screen: 6 the key of the current playlist (its guide sources
 * and cache entries are stored under it), 7 the preference key of the guide's one-time hint.
 */
class StaticInitializer(private val variant: Int) : () -> Any {
    override fun invoke(): Any = when (variant) {
        6 -> DataHolder.playlist.let { p -> Digests.hash(listOf(p?.type, p?.host, p?.user, p?.m3uUrl).joinToString("\n")) }
        7 -> "guide_hint_shown"
        else -> throw IllegalArgumentException("variant $variant")
    }
}
