package core;

import java.util.List;

/**
 * The list (movies or series) an opened entry came from, handed to {@link EntryLauncher}. The
 * program's player and series screens take no neighbouring entries, so it is only carried.
 */
public final class EntryMatcher {
    final int variant;
    final List entries;

    public EntryMatcher(int variant, List entries) {
        this.variant = variant;
        this.entries = entries;
    }
}
