/*
 * Handles a tap in the search history dialog. Its rows are the history categories followed by the
 * recent queries, so the index is split at categories.size(). A category opens a second dialog of
 * the entries that HistoryStore.watched returns, and tapping one starts PlayerActivity on its URL
 * and title. A query is put back into the query field, the scope is reset to index 0 and the
 * search runs again. Only variant 0 is handled, and any other variant throws.
 */
package core;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.torverix.popplayer.CatalogSearchActivity;
import com.torverix.popplayer.PlayerActivity;
import com.torverix.popplayer.R;

import java.util.List;

import util.Dialogs;

/**
 * A pick in the history dialog (variant 0). The rows are the history categories, then the recent
 * queries: a category lists its watched titles, and a pick plays one again; a query is searched
 * again in the whole catalogue.
 */
public final class HistoryPickListener implements DialogInterface.OnClickListener {
    private final List categories;
    private final List searches;
    private final CatalogSearchActivity activity;
    final HistoryStore store;
    final List options;
    private final int variant;

    public HistoryPickListener(List categories, List searches, CatalogSearchActivity activity, HistoryStore store,
            List options, int variant) {
        this.categories = categories;
        this.searches = searches;
        this.activity = activity;
        this.store = store;
        this.options = options;
        this.variant = variant;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (variant) {
            case 0:
                if (which < categories.size()) {
                    showWatched((HistoryCategory) categories.get(which));
                    return;
                }
                // Rows after the categories are queries. For example, with 2 categories, which = 3
                // selects searches[1].
                String query = (String) searches.get(which - categories.size());
                activity.queryField.setText(query);
                // Puts the cursor at the end of the restored text.
                activity.queryField.setSelection(query.length());
                // The history scope would open this dialog again, so the search runs in "all".
                activity.scopeIndex = 0;
                activity.refreshScopeLabels();
                activity.performSearch();
                break;
            default:
                throw new IllegalArgumentException("variant " + variant);
        }
    }

    /**
     * watched is empty when no playlist is loaded or the category has no entries. The dialog then
     * shows a message with only the cancel button.
     */
    private void showWatched(HistoryCategory category) {
        List<WatchEntry> watched = store.watched(category);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(category.titleRes)
                .setNegativeButton(android.R.string.cancel, null);
        if (watched.isEmpty()) {
            builder.setMessage(R.string.history_nothing_watched);
        } else {
            String[] titles = new String[watched.size()];
            for (int i = 0; i < titles.length; i++) titles[i] = watched.get(i).title;
            // The tapped index i refers to the same entry as titles[i], since both come from the
            // one captured list.
            builder.setItems(titles, (d, i) -> activity.startActivity(new Intent(activity, PlayerActivity.class)
                    .putExtra(PlayerActivity.EXTRA_URL, watched.get(i).url)
                    .putExtra(PlayerActivity.EXTRA_TITLE, watched.get(i).title)));
        }
        Dialogs.INSTANCE.show(builder.create());
    }
}
