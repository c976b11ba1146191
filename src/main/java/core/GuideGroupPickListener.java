/*
 * Handles a choice in the guide-group dialog. It starts GuideActivity with the chosen group's id
 * and the search query as extras, so the guide opens on that group.
 */
package core;

import android.content.DialogInterface;
import android.content.Intent;

import app.GuideGroup;

import com.torverix.popplayer.CatalogSearchActivity;
import com.torverix.popplayer.GuideActivity;

import java.util.List;

/** A pick in the guide-group chooser (variant 0): opens the guide on that group with the query. */
public final class GuideGroupPickListener implements DialogInterface.OnClickListener {
    private final CatalogSearchActivity activity;
    private final List<GuideGroup> groups;
    private final String query;
    private final int variant;

    public GuideGroupPickListener(CatalogSearchActivity activity, List<GuideGroup> groups, String query, int variant) {
        this.activity = activity;
        this.groups = groups;
        this.query = query;
        this.variant = variant;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (variant) {
            case 0:
                // Set before leaving so the search screen puts focus back on its results when it
                // returns, as EntryOpenedCallback does for opened entries.
                activity.pendingResultsRestore = true;
                // which is the position of the tapped item, so groups must be in the dialog's item
                // order; a position outside the list throws IndexOutOfBoundsException.
                activity.startActivity(new Intent(activity, GuideActivity.class)
                        .putExtra("guide_initial_group", groups.get(which).id)
                        .putExtra("catalog_search_query", query));
                break;
            default:
                throw new IllegalArgumentException("variant " + variant);
        }
    }
}
