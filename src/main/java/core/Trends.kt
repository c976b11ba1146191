package core

import android.content.Context
import com.torverix.popplayer.R
import java.util.Calendar
import java.util.Locale

// Trends: the only ranking the program holds is the local watch history, so the trends rank the
// catalogue by the plays recorded on this device.

enum class TrendPeriod { DAILY, WEEKLY }

enum class TrendSource { WATCH_HISTORY }

enum class SnapshotMode { SINGLE, AGGREGATED_WEEKLY_SNAPSHOTS }

enum class TrendStatus { OK, STALE_FALLBACK, NO_COUNTRY, NO_PROVIDER, NO_MONTHLY_COVERAGE, UNAVAILABLE }

enum class RegionScope { GLOBAL }

class Region(val code: String, val scope: RegionScope)

/** The viewer's market, taken from the screen locale. */
class Market(val locale: Locale)

class RankedItem(@JvmField val rank: Int, @JvmField val item: Any)

class TrendSnapshot(
    @JvmField val source: TrendSource?,
    @JvmField val mode: SnapshotMode,
    @JvmField val weekCount: Int,
    @JvmField val periodLabel: String?,
    @JvmField val capturedAt: Long,
    @JvmField val provider: String,
)

class TrendResult(
    @JvmField val snapshot: TrendSnapshot?,
    @JvmField val status: TrendStatus,
    @JvmField val entries: List<RankedItem>,
)

/** Ranks catalogue items by their plays in [history] within a period ending at [now]. */
class TrendBuilder(private val ctx: Context, private val history: List<WatchEntry>, private val now: Long) {

    /**
     * [keyOf] gives the history key of an item (its URL, or a series id), [metadata] breaks ties by
     * the provider's rating, [filter] keeps the items of the [market]. The plays are this device's,
     * the same in every [region], and never aggregated from weekly snapshots ([aggregated]).
     */
    @Suppress("UNUSED_PARAMETER")
    fun build(
        region: Region, market: Market, period: TrendPeriod, items: List<*>,
        metadata: (Any?) -> MediaMetadata?, keyOf: (Any?) -> String?, filter: (Any?) -> Boolean,
        aggregated: Boolean,
    ): TrendResult {
        val since = when (period) {
            TrendPeriod.DAILY -> Calendar.getInstance().apply {
                timeInMillis = now
                set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            TrendPeriod.WEEKLY -> now - 7L * 24 * 60 * 60 * 1000
        }
        val plays = HashMap<String, Int>()
        for (entry in history) {
            val count = entry.plays.count { it >= since }
            if (count == 0) continue
            plays.merge(entry.url, count, Int::plus)
            entry.seriesId?.let { plays.merge(it, count, Int::plus) }
        }
        val ranked = items.filter { filter(it) && (plays[keyOf(it)] ?: 0) > 0 }
            .sortedWith(compareByDescending<Any?> { plays[keyOf(it)] }.thenByDescending { metadata(it)?.rating ?: -1.0 })
            .mapIndexed { i, item -> RankedItem(i + 1, item!!) }
        val label = ctx.getString(if (period == TrendPeriod.DAILY) R.string.media_trend_today else R.string.media_trend_week)
        val snapshot = TrendSnapshot(TrendSource.WATCH_HISTORY, SnapshotMode.SINGLE, 0, label, now,
            ctx.getString(R.string.media_trend_provider))
        return TrendResult(snapshot, TrendStatus.OK, ranked)
    }
}
