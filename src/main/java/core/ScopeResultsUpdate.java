package core;

import com.torverix.popplayer.CatalogSearchActivity;
import com.torverix.popplayer.DataHolder;
import com.torverix.popplayer.PlaylistConfig;
import com.torverix.popplayer.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One section's result reaching the main thread. A result of a search that was replaced (or of
 * another playlist, or after the screen closed) is dropped. Otherwise the section is marked done
 * and the list is built again: for each shown section a header "label · state", then its rows.
 */
public final class ScopeResultsUpdate implements Runnable {
    private final int generation;
    private final int slot;
    final PlaylistConfig source;
    private final CatalogSearchActivity activity;
    private final Integer scopeFilter;
    private final Object result;
    private final String sourceId;
    private final List scopeLabels;
    private final List[] drafts;
    private final boolean[] scopeDone;

    public ScopeResultsUpdate(int generation, int slot, PlaylistConfig source, CatalogSearchActivity activity,
            Integer scopeFilter, Object result, String sourceId, List scopeLabels, List[] drafts, boolean[] scopeDone) {
        this.generation = generation;
        this.slot = slot;
        this.source = source;
        this.activity = activity;
        this.scopeFilter = scopeFilter;
        this.result = result;
        this.sourceId = sourceId;
        this.scopeLabels = scopeLabels;
        this.drafts = drafts;
        this.scopeDone = scopeDone;
    }

    @Override
    public void run() {
        CatalogSearchActivity a = activity;
        if (a.destroyed || generation != a.searchGeneration
                || !Objects.equals(sourceId, DataHolder.getPlaylistId())) return;
        // A failure (a Throwable) leaves the section's rows null: shown as an error.
        drafts[slot] = result instanceof List ? (List) result : null;
        scopeDone[slot] = true;
        ArrayList<SearchResultItem> rows = new ArrayList<>();
        int found = 0;
        boolean searching = false;
        for (int i = 0; i < scopeLabels.size(); i++) {
            if (scopeFilter != null && i != scopeFilter) continue;
            String state;
            if (!scopeDone[i]) {
                state = a.getString(R.string.search_searching_placeholder);
                searching = true;
            } else if (drafts[i] == null) {
                state = a.getString(R.string.search_section_error);
            } else if (drafts[i].isEmpty()) {
                state = a.getString(R.string.search_section_empty);
            } else {
                state = String.valueOf(drafts[i].size());
            }
            rows.add(new SearchResultItem(scopeLabels.get(i) + " · " + state, null));
            if (scopeDone[i] && drafts[i] != null) {
                rows.addAll(drafts[i]);
                found += drafts[i].size();
            }
        }
        a.resultsAdapter.items = rows;
        a.resultsAdapter.notifyDataSetChanged();
        a.statusText.setText(searching ? a.getString(R.string.search_searching_placeholder)
                : found == 0 ? a.getString(R.string.search_no_results)
                : a.getResources().getQuantityString(R.plurals.search_result_count, found, found));
    }
}
