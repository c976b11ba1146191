package core;

import java.util.List;

/** A list with its own search index; the catalogue search uses it instead of scanning the list. */
public interface SearchableList<T> extends List<T> {
    List<T> search(String query);
}
