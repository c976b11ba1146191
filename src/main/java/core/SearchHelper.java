package core;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.torverix.popplayer.Category;
import com.torverix.popplayer.ChannelListActivity;
import com.torverix.popplayer.DataHolder;
import com.torverix.popplayer.PlaylistConfig;
import com.torverix.popplayer.R;
import com.torverix.popplayer.CatalogSearchActivity;

import java.util.ArrayList;
import java.util.List;

import util.Dialogs;

/**
 * The live-categories search of the search screen: a dialog of the loaded live categories whose
 * name contains the query; a pick opens that category's channels. Built with a playlist id it is
 * the listener the screen attaches to a search's client (see {@link ClientSetup}).
 */
public final class SearchHelper {
    private final CatalogSearchActivity activity;
    final String sourceId;
    /** The dialog on screen, dismissed when the screen goes. */
    public Object dialog;
    /** A request still running for the dialog; the categories are already loaded, so none is. */
    public Object pendingRequest;

    public SearchHelper(CatalogSearchActivity activity) {
        this(activity, null);
    }

    public SearchHelper(CatalogSearchActivity activity, String sourceId) {
        this.activity = activity;
        this.sourceId = sourceId;
    }

    public void search(PlaylistConfig source, String query) {
        String folded = QueryFilter.fold(query);
        List<Category> matches = new ArrayList<>();
        for (Category c : DataHolder.INSTANCE.getLiveCategories())
            if (QueryFilter.fold(c.getName()).contains(folded)) matches.add(c);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.scope_live_categories)
                .setNegativeButton(android.R.string.cancel, null);
        if (matches.isEmpty()) {
            builder.setMessage(activity.getString(R.string.search_no_categories, query));
        } else {
            String[] names = new String[matches.size()];
            for (int i = 0; i < names.length; i++) names[i] = matches.get(i).getName();
            builder.setItems(names, (d, which) -> activity.startActivity(new Intent(activity, ChannelListActivity.class)
                    .putExtra(ChannelListActivity.EXTRA_MODE, ChannelListActivity.MODE_CAT)
                    .putExtra(ChannelListActivity.EXTRA_CATEGORY, matches.get(which).getId())
                    .putExtra(ChannelListActivity.EXTRA_TITLE, names[which])));
        }
        AlertDialog shown = builder.create();
        dialog = shown;
        Dialogs.INSTANCE.show(shown);
    }
}
