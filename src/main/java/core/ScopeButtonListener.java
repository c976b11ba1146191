package core;

import android.view.View;

import com.torverix.popplayer.CatalogSearchActivity;

/** A scope button: selects its scope and searches in it (an empty query sends focus to the field). */
public final class ScopeButtonListener implements View.OnClickListener {
    private final int position;
    private final int variant;
    private final CatalogSearchActivity activity;

    public ScopeButtonListener(int position, int variant, CatalogSearchActivity activity) {
        this.position = position;
        this.variant = variant;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (variant) {
            case 0:
                activity.scopeIndex = position;
                activity.refreshScopeLabels();
                activity.performSearch();
                break;
            default:
                throw new IllegalArgumentException("variant " + variant);
        }
    }
}
