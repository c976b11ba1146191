package core

import android.view.View
import com.torverix.popplayer.MediaCatalogActivity
import com.torverix.popplayer.PlaylistConfig
import com.torverix.popplayer.Prefs
import com.torverix.popplayer.R
import com.torverix.popplayer.SeriesItem

/**
 * Builds the rails on the loader thread through the activity's own builders: continue watching,
 * recently added, the daily and weekly trends, the provider rails and the browse-all rail. It hands
 * them to the adapter on the main thread unless a newer load or the end of the screen made it stale.
 */
class RailLoadTask(
    private val activity: MediaCatalogActivity,
    private val generation: Int,
    private val scopeKey: String,
    private val session: PlaylistConfig,
    private val cache: RailCache,
    private val level: DetailLevel,
    private val series: List<Any?>,
    private val movies: List<Any?>,
    private val episodes: List<Any?>,
    private val region: Region,
) : Runnable {

    private fun stale() = generation != activity.loadGeneration || activity.destroyed

    override fun run() {
        val a = activity
        try {
            if (stale()) return
            val xtreamSeries = a.seriesMode && session.type == "xtream"
            var items: List<Any?> = if (!a.seriesMode) movies else if (xtreamSeries) series else episodes
            val card: (Any?) -> CardModel = when {
                !a.seriesMode -> { m -> MediaCatalogActivity.createMediaCard(a, m as MediaItem, null, 4) }
                xtreamSeries -> { s -> a.createSeriesCard(s as SeriesItem, null) }
                else -> { e -> a.createEpisodeCard(e as MediaItem, null) }
            }
            if (a.favoritesOnly) {
                val favorites = Prefs.favorites(a).map { it.streamUrl }.toHashSet()
                items = items.filter { it is MediaItem && it.url in favorites }
            }
            @Suppress("UNCHECKED_CAST") val metadata = a.lazyMetadata.value as (Any?) -> MediaMetadata?
            @Suppress("UNCHECKED_CAST") val keyOf = a.lazyHistoryKey.value as (Any?) -> String?
            val market = a.lazyMarket.value as Market
            val maxRows = level.maxRows
            val rails = ArrayList<RailModel>()
            a.buildContinueRail(movies, series, episodes)?.let { rails.add(it) }
            if (Thread.currentThread().isInterrupted || stale()) return
            if (items.isNotEmpty()) {
                // Without any added date from the provider there is nothing to say about additions.
                recent(items, metadata, maxRows).takeIf { it.lastAdded != null }?.let { rails.add(a.buildRecentRail(it, card)) }
                val history = WatchHistoryStore(a).load(WatchHistoryStore.keyFor(session, scopeKey))
                val trends = TrendBuilder(a, history, System.currentTimeMillis())
                MediaCatalogActivity.addDailyRail(trends, region, market, a, maxRows, rails, items, metadata, keyOf, card)
                rails.add(a.buildRail("weekly", TrendPeriod.WEEKLY,
                    trends.build(region, market, TrendPeriod.WEEKLY, items, metadata, keyOf, MarketPredicate(market, 0), false),
                    maxRows, card))
                // The provider names no language beyond the metadata, so no fallback tag.
                @Suppress("UNCHECKED_CAST")
                rails.addAll(a.buildProviderRails(items, metadata, { _: Any? -> null }, maxRows, card) as List<RailModel>)
            }
            if (!a.favoritesOnly) {
                val label = a.getString(if (a.seriesMode) R.string.media_row_all_series else R.string.media_row_all_movies)
                rails.add(RailModel("all", label, null, null, listOf(a.createBrowseAllCard())))
            }
            val empty = items.isEmpty()
            a.mainHandler.post {
                if (stale()) return@post
                a.railAdapter.items = rails
                a.railAdapter.notifyDataSetChanged()
                if (a.favoritesOnly && empty) showStatus(a.getString(R.string.media_no_favorites))
            }
        } catch (e: Exception) {
            if (!stale()) a.mainHandler.post { if (!stale()) showStatus(a.getString(R.string.media_load_failed, e.message.orEmpty())) }
        }
    }

    private fun showStatus(text: String) {
        activity.progress.visibility = View.GONE
        activity.tvStatus.visibility = View.VISIBLE
        activity.tvStatus.text = text
    }

    /** The items added in the last [RECENT_DAYS] days, newest first; the newest date of all of them. */
    private fun recent(items: List<Any?>, metadata: (Any?) -> MediaMetadata?, maxRows: Int): RecentResult {
        val byAdded = cache.forList(MediaCatalogActivity.sessionCacheKey(activity) + "|added", items) {
            items.mapNotNull { item -> metadata(item)?.added?.let { item to it } }.sortedByDescending { it.second }
        }
        val since = System.currentTimeMillis() - RECENT_DAYS * 24L * 60 * 60 * 1000
        val recent = byAdded.takeWhile { it.second >= since }.map { it.first }
        return RecentResult(MediaCatalogActivity.takeFirst(maxRows, recent), byAdded.firstOrNull()?.second)
    }

    private companion object {
        const val RECENT_DAYS = 30
    }
}
