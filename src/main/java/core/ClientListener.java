package core;

import com.torverix.popplayer.CatalogSearchActivity;

/**
 * Listener the search screen gives the shared client it creates (variant 0). The program's
 * XtreamClient sends no events, so it is only held.
 */
public final class ClientListener {
    final CatalogSearchActivity activity;
    final int variant;

    public ClientListener(CatalogSearchActivity activity, int variant) {
        this.activity = activity;
        this.variant = variant;
    }
}
