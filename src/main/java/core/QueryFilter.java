package core;

import java.text.Normalizer;
import java.util.Locale;

import kotlin.jvm.functions.Function1;

/**
 * Whether a catalogue entry's title matches a query, ignoring case and accents. Variant 1 (remote
 * search on, the provider's wording) needs every word of the query somewhere in the title; variant
 * 2 needs the query as written.
 */
public final class QueryFilter implements Function1<Object, Boolean> {
    private final int variant;
    private final String query;

    public QueryFilter(int variant, String query) {
        this.variant = variant;
        this.query = fold(query);
    }

    @Override
    public Boolean invoke(Object entry) {
        String title = fold(((CatalogEntry) entry).title);
        switch (variant) {
            case 1:
                for (String word : query.split("\\s+")) if (!title.contains(word)) return false;
                return true;
            case 2:
                return title.contains(query);
            default:
                throw new IllegalArgumentException("variant " + variant);
        }
    }

    static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }
}
