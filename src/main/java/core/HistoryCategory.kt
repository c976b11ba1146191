package core

import com.torverix.popplayer.R

/**
 * Categories of watched items that the history dialog lists before the recent queries: the
 * movies and the episodes of the watch history that the player records ([WatchHistoryStore]).
 */
enum class HistoryCategory(@JvmField val titleRes: Int, @JvmField val episodes: Boolean) {
    MOVIES(R.string.history_movies, false),
    EPISODES(R.string.history_episodes, true),
}
