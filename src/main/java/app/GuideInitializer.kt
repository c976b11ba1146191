package app

import com.torverix.popplayer.DataHolder
import com.torverix.popplayer.GuideActivity

/**
 * Lazily made values of the guide screen: 0 the hint that ranks prefetch candidates (the
 * device's country code, as guide files are often named by country), 1 the cleaner of the shared
 * guide cache, 2 the guide groups, 6 the earliest window the channels' catch-up reaches back to
 * (Long.MAX_VALUE when none has catch-up, so the history setting decides), 8 the guide settings.
 */
class GuideInitializer(private val activity: GuideActivity, private val variant: Int) : () -> Any {
    override fun invoke(): Any = when (variant) {
        0 -> activity.resources.configuration.locales[0].country.lowercase()
        1 -> CacheCleaner(GuideActivity.programmeCache)
        2 -> GuideGroup.list(activity)
        6 -> DataHolder.allLive.maxOfOrNull { it.archiveDays }?.takeIf { it > 0 }
            ?.let { activity.initialWindowStart - it * 86_400_000L } ?: Long.MAX_VALUE
        8 -> GuideSettings()
        else -> throw IllegalArgumentException("variant $variant")
    }
}
