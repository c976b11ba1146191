/*
 * Turns a provider movie search result into search rows and passes them to
 * CatalogSearchActivity.postScopeResults as section slot 2, together with the search generation,
 * playlist id, section labels, filter and the shared per-section arrays it was built with. A
 * failed search passes through unconverted.
 */
package core;

import com.torverix.popplayer.CatalogSearchActivity;
import com.torverix.popplayer.PlaylistConfig;

import java.util.ArrayList;
import java.util.List;

/** Receives a provider movie search (any thread) and posts its rows, or its failure, as the movies section. */
public final class VodSearchCallback {
    private final CatalogSearchActivity activity;
    private final int generation;
    private final PlaylistConfig source;
    private final String sourceId;
    private final List[] drafts;
    private final boolean[] scopeDone;
    private final List scopeLabels;
    private final Integer scopeFilter;

    public VodSearchCallback(CatalogSearchActivity activity, int generation, PlaylistConfig source, String sourceId,
            List[] drafts, boolean[] scopeDone, List scopeLabels, Integer scopeFilter) {
        this.activity = activity;
        this.generation = generation;
        this.source = source;
        this.sourceId = sourceId;
        this.drafts = drafts;
        this.scopeDone = scopeDone;
        this.scopeLabels = scopeLabels;
        this.scopeFilter = scopeFilter;
    }

    /** {@code result}: the matching movies, or the Throwable of a failed search. */
    public void deliver(Object result) {
        // A Throwable, or any other non-List value, is posted as is; only a List is turned into
        // rows.
        Object rows = result;
        if (result instanceof List) {
            List<SearchResultItem> items = new ArrayList<>();
            for (Object o : (List) result) {
                // Each element must be a CatalogEntry, or this cast throws ClassCastException.
                CatalogEntry entry = (CatalogEntry) o;
                // A non-null action makes this a clickable result row rather than a section
                // header.
                items.add(new SearchResultItem(entry.title, new EntryClickAction(activity, entry, false)));
            }
            rows = items;
        }
        CatalogSearchActivity.postScopeResults(generation, 2, source, activity, scopeFilter, rows, sourceId,
                scopeLabels, drafts, scopeDone);
    }
}
