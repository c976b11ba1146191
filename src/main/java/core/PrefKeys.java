package core;

/** Keys of the preferences kept per playlist. */
public final class PrefKeys {
    private PrefKeys() {}

    /** Suffix of a per-playlist key: the playlist's stable id, empty without one. */
    public static String scopeSuffix(String sourceId) {
        return sourceId == null ? "" : sourceId;
    }
}
