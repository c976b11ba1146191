/*
 * Matches a search against lists already in memory and posts each result slot through
 * CatalogSearchActivity.postScopeResults. Each post carries the same generation, drafts and
 * scopeDone as the rest of the search. Slots are posted one after another, so the channel rows
 * reach the screen before movies and series are matched.
 */
package core;

import android.content.Intent;

import com.torverix.popplayer.CatalogSearchActivity;
import com.torverix.popplayer.Channel;
import com.torverix.popplayer.PlayerActivity;
import com.torverix.popplayer.PlaylistConfig;
import com.torverix.popplayer.XtreamClient;

import java.util.ArrayList;
import java.util.List;

/**
 * The part of a search that runs on the screen's worker thread: the loaded live channels whose name
 * matches (slot 0, only in "all"; a row plays the channel), and, when no provider client searches
 * them, the loaded movies (slot 2) and series (slot 3).
 */
public final class LocalSearchTask implements Runnable {
    private final Integer scopeFilter;
    private final CatalogSearchActivity activity;
    private final XtreamClient searchSource;
    private final boolean hasSearchSource;
    private final List vod;
    private final List series;
    private final List channels;
    private final String query;
    private final String sourceId;
    private final int generation;
    private final PlaylistConfig source;
    private final List[] drafts;
    private final boolean[] scopeDone;
    private final List scopeLabels;

    public LocalSearchTask(Integer scopeFilter, CatalogSearchActivity activity, XtreamClient searchSource,
            boolean hasSearchSource, List vod, List series, List channels, String query, String sourceId,
            int generation, PlaylistConfig source, List[] drafts, boolean[] scopeDone, List scopeLabels) {
        this.scopeFilter = scopeFilter;
        this.activity = activity;
        this.searchSource = searchSource;
        this.hasSearchSource = hasSearchSource;
        this.vod = vod;
        this.series = series;
        this.channels = channels;
        this.query = query;
        this.sourceId = sourceId;
        this.generation = generation;
        this.source = source;
        this.drafts = drafts;
        this.scopeDone = scopeDone;
        this.scopeLabels = scopeLabels;
    }

    @Override
    public void run() {
        // A null scopeFilter is the "all" scope, the only one that searches live channels.
        if (scopeFilter == null) {
            // Variant 2 folds case and accents and needs the whole query as a substring. For
            // example, "Cafe" matches "CAFÉ TV", which folds to "cafe tv".
            QueryFilter filter = new QueryFilter(2, query);
            List<SearchResultItem> rows = new ArrayList<>();
            for (Object o : channels) {
                // At 25 rows the loop stops, so later channels are not even tested.
                if (rows.size() == 25) break;
                Channel channel = (Channel) o;
                // QueryFilter casts its argument to CatalogEntry, so every element of channels
                // must be one.
                if (filter.invoke(channel)) rows.add(new SearchResultItem(channel.title, () -> play(channel)));
            }
            post(0, rows);
        }
        // Loaded movies and series are matched here only when there is no provider client. A
        // filter of 3 skips the movie slot and a filter of 2 skips the series slot; null posts
        // both.
        if (searchSource == null && hasSearchSource) {
            if (scopeFilter == null || scopeFilter != 3)
                post(2, CatalogSearchActivity.matchEntries(activity, query, vod, false));
            if (scopeFilter == null || scopeFilter != 2)
                post(3, CatalogSearchActivity.matchEntries(activity, query, series, true));
        }
    }

    private void play(Channel channel) {
        // Sets the restore flag before leaving, then opens the player on the channel's stream URL
        // and title.
        activity.pendingResultsRestore = true;
        activity.startActivity(new Intent(activity, PlayerActivity.class)
                .putExtra(PlayerActivity.EXTRA_URL, channel.getStreamUrl())
                .putExtra(PlayerActivity.EXTRA_TITLE, channel.title));
    }

    /**
     * Every slot goes through the same call with this search's generation, drafts and scopeDone.
     */
    private void post(int slot, Object result) {
        CatalogSearchActivity.postScopeResults(generation, slot, source, activity, scopeFilter, result, sourceId,
                scopeLabels, drafts, scopeDone);
    }
}
