package core;

/** A row of the catalogue search: a section header when {@code action} is null, a result otherwise. */
public final class SearchResultItem {
    public final String title;
    public final Runnable action;

    public SearchResultItem(String title, Runnable action) {
        this.title = title;
        this.action = action;
    }
}
