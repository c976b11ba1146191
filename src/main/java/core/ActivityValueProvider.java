/*
 * Gives Kotlin code that expects a Function0 a Boolean. The setting is read from Prefs, with the
 * activity passed in, each time invoke() runs rather than once at construction.
 */
package core;

import com.torverix.popplayer.CatalogSearchActivity;
import com.torverix.popplayer.Prefs;

import kotlin.jvm.functions.Function0;

/** Values the search screen reads once: variant 1 is the remote-search setting. */
public final class ActivityValueProvider implements Function0<Boolean> {
    private final CatalogSearchActivity activity;
    private final int variant;

    public ActivityValueProvider(CatalogSearchActivity activity, int variant) {
        this.activity = activity;
        this.variant = variant;
    }

    @Override
    public Boolean invoke() {
        // Only variant 1 is handled; any other value, including 0, throws when invoked.
        switch (variant) {
            case 1: return Prefs.catalogRemoteSearch(activity);
            default: throw new IllegalArgumentException("variant " + variant);
        }
    }
}
