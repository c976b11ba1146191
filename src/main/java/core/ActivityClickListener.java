/*
 * Sends a click on one of the search screen's buttons to CatalogSearchActivity. The variant, fixed
 * when the listener is built, picks the action.
 */
package core;

import android.view.View;

import com.torverix.popplayer.CatalogSearchActivity;

/** Buttons of the search screen: variant 0 searches, variant 1 opens the history. */
public final class ActivityClickListener implements View.OnClickListener {
    private final CatalogSearchActivity activity;
    private final int variant;

    public ActivityClickListener(CatalogSearchActivity activity, int variant) {
        this.activity = activity;
        this.variant = variant;
    }

    @Override
    public void onClick(View v) {
        switch (variant) {
            case 0: activity.performSearch(); break;
            case 1: activity.showHistoryDialog(); break;
            // The constructor accepts any int, so a variant other than 0 or 1 only fails here, on
            // the first click.
            default: throw new IllegalArgumentException("variant " + variant);
        }
    }
}
