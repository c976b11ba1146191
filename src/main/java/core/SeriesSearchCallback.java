package core;

import com.torverix.popplayer.CatalogSearchActivity;
import com.torverix.popplayer.PlaylistConfig;

import java.util.List;

/** Receives a provider series search (any thread) and posts its rows, or its failure, as the series section. */
public final class SeriesSearchCallback {
    private final CatalogSearchActivity activity;
    private final String query;
    private final int generation;
    private final PlaylistConfig source;
    private final String sourceId;
    private final List[] drafts;
    private final boolean[] scopeDone;
    private final List scopeLabels;
    private final Integer scopeFilter;

    public SeriesSearchCallback(CatalogSearchActivity activity, String query, int generation, PlaylistConfig source,
            String sourceId, List[] drafts, boolean[] scopeDone, List scopeLabels, Integer scopeFilter) {
        this.activity = activity;
        this.query = query;
        this.generation = generation;
        this.source = source;
        this.sourceId = sourceId;
        this.drafts = drafts;
        this.scopeDone = scopeDone;
        this.scopeLabels = scopeLabels;
        this.scopeFilter = scopeFilter;
    }

    /** {@code result}: the matching series, or the Throwable of a failed search. */
    public void deliver(Object result) {
        Object rows = result instanceof List
                ? CatalogSearchActivity.matchEntries(activity, query, (List) result, true) : result;
        CatalogSearchActivity.postScopeResults(generation, 3, source, activity, scopeFilter, rows, sourceId,
                scopeLabels, drafts, scopeDone);
    }
}
