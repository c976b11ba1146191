/*
 * Runs the search screen's search from the query field's editor action, and returns true only when
 * it ran. Only variant 0 is handled; any other variant throws.
 */
package core;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.torverix.popplayer.CatalogSearchActivity;

/** The keyboard's search, go or done key (or Enter) in the query field runs the search. */
public final class QueryEditorListener implements TextView.OnEditorActionListener {
    private final CatalogSearchActivity activity;
    private final int variant;

    public QueryEditorListener(CatalogSearchActivity activity, int variant) {
        this.activity = activity;
        this.variant = variant;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (variant) {
            case 0:
                // Enter counts only on key-down, so its key-up does not start a second search.
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN;
                // Returning false for any other action leaves it to the field's default handling.
                if (!enter && actionId != EditorInfo.IME_ACTION_SEARCH && actionId != EditorInfo.IME_ACTION_GO
                        && actionId != EditorInfo.IME_ACTION_DONE) return false;
                activity.performSearch();
                return true;
            default:
                throw new IllegalArgumentException("variant " + variant);
        }
    }
}
