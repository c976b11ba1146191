package core

import android.content.Intent
import android.view.View
import com.torverix.popplayer.DataHolder
import com.torverix.popplayer.MediaCatalogActivity
import com.torverix.popplayer.PlayerActivity
import com.torverix.popplayer.PlaylistConfig
import com.torverix.popplayer.SeriesActivity
import com.torverix.popplayer.SeriesItem
import com.torverix.popplayer.XtreamClient

// The click, callback and predicate classes of MediaCatalogActivity. The trailing (or leading) int
// of each constructor selects the behaviour its call site needs.

/** 0: plays a movie card's item; 1: plays an episode card's item. */
class MediaCardClick(private val activity: MediaCatalogActivity, private val item: MediaItem, private val variant: Int) :
    (View) -> Unit {
    override fun invoke(v: View) {
        when (variant) {
            0 -> activity.playItem(item, false)
            1 -> activity.playItem(item, true)
        }
    }
}

/**
 * 9: opens a series card's episodes (SeriesActivity), whose plays join the watch history under the
 * series; 8: plays a continue-watching entry again.
 */
class ItemClick(private val activity: MediaCatalogActivity, private val variant: Int, private val target: Any) : (View) -> Unit {
    override fun invoke(v: View) {
        activity.scrollPending = true
        when (variant) {
            9 -> {
                val s = target as SeriesItem
                activity.startActivity(Intent(activity, SeriesActivity::class.java).putExtra("level", SeriesActivity.LEVEL_EPISODES)
                    .putExtra("series_id", s.id).putExtra("title", s.name).putExtra("watch_history", true))
            }
            8 -> {
                val e = target as WatchEntry
                activity.startActivity(Intent(activity, PlayerActivity::class.java).putExtra("onDemand", true)
                    .putExtra("watch_history", true).putExtra("watch_episode", e.isEpisode).putExtra("watch_art", e.art)
                    .putExtra("url", e.url).putExtra("title", e.title).putExtra("series_id", e.seriesId))
            }
        }
    }
}

/** 16: the browse-all card opens the program's full list. */
class ActivityAction(private val activity: MediaCatalogActivity, private val variant: Int) : (View) -> Unit {
    override fun invoke(v: View) {
        when (variant) { 16 -> activity.openBrowseAll() }
    }
}

/** 4: the browse-all button opens the program's full list. */
class ButtonClick(private val activity: MediaCatalogActivity, private val variant: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (variant) { 4 -> activity.openBrowseAll() }
    }
}

/** 2: after the next layout of the rails, focuses the first card unless something there has focus. */
class LayoutChangeHandler(private val activity: MediaCatalogActivity, private val variant: Int) : View.OnLayoutChangeListener {
    override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
        when (variant) {
            2 -> {
                v.removeOnLayoutChangeListener(this)
                if (!v.hasFocus()) RailAdapter.focusRow(activity.rvRails, 0)
            }
        }
    }
}

/** 3: focuses the rail at [index] after the scroll back to it. */
class FocusTask(private val index: Int, private val variant: Int, private val activity: MediaCatalogActivity) : Runnable {
    override fun run() {
        when (variant) { 3 -> RailAdapter.focusRow(activity.rvRails, index) }
    }
}

/** The three per-screen helpers of the rail loader: 0 the market, 1 an item's metadata, 2 an item's history key. */
class LazyRailFactory(private val activity: MediaCatalogActivity, private val variant: Int) : () -> Any {
    override fun invoke(): Any = when (variant) {
        0 -> Market(activity.currentLocale())
        1 -> { item: Any? -> (item as? MediaItem)?.metadata ?: (item as? SeriesItem)?.metadata }
        else -> { item: Any? -> (item as? MediaItem)?.url ?: (item as? SeriesItem)?.id }
    }
}

/**
 * Result of a catalogue fetch, handled on the main thread unless a newer request or the end of the
 * screen made it stale. 0: the movies; 1: the series. Both then build the rails.
 */
class LoadCallback(private val activity: MediaCatalogActivity, private val request: Int, private val variant: Int) {
    fun onLoaded(list: List<Any>) = post {
        when (variant) {
            0 -> activity.movieList = list
            1 -> activity.seriesList = list
        }
        activity.tvStatus.visibility = View.GONE
        activity.loadGeneration++
        MediaCatalogActivity.loadRails(activity, activity.loadGeneration)
    }

    fun onFailed(error: Throwable) = post {
        activity.tvStatus.visibility = View.VISIBLE
        activity.tvStatus.text = activity.getString(com.torverix.popplayer.R.string.media_load_failed, error.message.orEmpty())
    }

    private fun post(block: () -> Unit) {
        activity.mainHandler.post {
            if (request != activity.requestCounter || activity.destroyed) return@post
            activity.progress.visibility = View.GONE
            block()
        }
    }
}

/** 2: listener of the shared client; the movies it loads become the session's movies. */
class SessionCallback(activity: MediaCatalogActivity, private val variant: Int) : (List<MediaItem>) -> Unit {
    override fun invoke(list: List<MediaItem>) {
        when (variant) { 2 -> DataHolder.movies = list }
    }
}

/** Listener of a screen's own loader: its movies become the session's movies while [scope] is still current. */
class ClientStateListener(activity: MediaCatalogActivity, private val scope: String) : (List<MediaItem>) -> Unit {
    override fun invoke(list: List<MediaItem>) {
        if (DataHolder.scope == scope) DataHolder.movies = list
    }
}

object ClientBinder {
    /** Binds [listener] to the movie lists that [client] loads for [session]. */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun bind(client: XtreamClient, listener: ClientStateListener, session: PlaylistConfig) = client.bindCatalogListener(listener)
}

/**
 * Scores for the provider rails. 0 and 4: the provider's rating; 1: a view count, which the
 * provider does not send; 2: the rating of Spanish originals; 3 (a filter): the item has a rating.
 */
class ProviderPredicate(private val metadata: (Any?) -> MediaMetadata?, private val variant: Int) : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        val meta = metadata(item)
        return when (variant) {
            0, 4 -> meta?.rating
            1 -> null
            2 -> if (meta?.originalLanguage == "es") meta.rating else null
            else -> meta?.rating != null
        }
    }
}

/** 0: the items the trend may rank in [market]; the catalogue has no regional limits, so all of them. */
class MarketPredicate(market: Market, private val variant: Int) : (Any?) -> Boolean {
    override fun invoke(item: Any?): Boolean = when (variant) { 0 -> true; else -> false }
}

/** 9: a series among [ids] that has a cover to lend. */
class MembershipPredicate(private val ids: Set<*>, private val variant: Int) : (Any?) -> Boolean {
    override fun invoke(item: Any?): Boolean = when (variant) {
        9 -> item is SeriesItem && item.id in ids && item.cover != null
        else -> false
    }
}

/** 8: the size of a language group. */
class EntryKeySelector(private val variant: Int) : (Map.Entry<*, List<*>>) -> Int {
    override fun invoke(entry: Map.Entry<*, List<*>>): Int = when (variant) { 8 -> entry.value.size; else -> 0 }
}

/** 7: larger groups first by [base], a selector; 6: [base], a comparator, then by language tag. */
class EntryComparator(private val base: Any, private val variant: Int) : Comparator<Map.Entry<String?, List<*>>> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: Map.Entry<String?, List<*>>, b: Map.Entry<String?, List<*>>): Int = when (variant) {
        7 -> (base as (Map.Entry<*, List<*>>) -> Int).let { it(b).compareTo(it(a)) }
        else -> (base as Comparator<Map.Entry<String?, List<*>>>).compare(a, b).let { if (it != 0) it else compareValues(a.key, b.key) }
    }
}
