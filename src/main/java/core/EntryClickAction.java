/*
 * Defers opening a search result. The entry and its series flag are captured at construction and
 * handed to CatalogSearchActivity.openEntry when the runnable runs.
 */
package core;

import com.torverix.popplayer.CatalogSearchActivity;

/** Action of a movie or series row: opens the entry. */
public final class EntryClickAction implements Runnable {
    private final CatalogSearchActivity activity;
    private final CatalogEntry entry;
    private final boolean series;

    public EntryClickAction(CatalogSearchActivity activity, CatalogEntry entry, boolean series) {
        this.activity = activity;
        this.entry = entry;
        this.series = series;
    }

    @Override
    public void run() {
        activity.openEntry(entry, series);
    }
}
