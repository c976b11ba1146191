package core;

import android.content.DialogInterface;

import com.torverix.popplayer.CatalogSearchActivity;

import java.util.List;

/**
 * A pick in the history dialog (variant 0). The rows are the history categories, then the recent
 * queries; a query is searched again in the whole catalogue. There are no categories to open (see
 * {@link HistoryCategory}).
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
                if (which < categories.size()) return;
                String query = (String) searches.get(which - categories.size());
                activity.queryField.setText(query);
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
}
