package core;

import com.torverix.popplayer.CatalogSearchActivity;

/** Runs once an entry was opened: the search screen puts focus back on its row when it returns. */
public final class EntryOpenedCallback implements Runnable {
    private final CatalogSearchActivity activity;
    final boolean series;

    public EntryOpenedCallback(CatalogSearchActivity activity, boolean series) {
        this.activity = activity;
        this.series = series;
    }

    @Override
    public void run() {
        activity.pendingResultsRestore = true;
    }
}
