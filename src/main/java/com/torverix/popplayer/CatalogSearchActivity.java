/*
 * Runs a catalog search screen with a row of scope buttons and a result list. onCreate picks the
 * active source, builds the scope list and buttons, then auto-runs a prefilled query.
 * performSearch either opens another screen or calls runSearchForScope. runSearchForScope searches
 * channels and local entries on a single worker thread, the guide through GuideCache.search, and
 * movies and series through a per-search XtreamClient, with every section's result posted back
 * through mainHandler. Each search is tagged with searchGeneration, and cancelPendingSearch must
 * run before a new search starts and on destroy.
 */
package com.torverix.popplayer;

import core.ActivityClickListener;
import core.ActivityValueProvider;
import core.BaseActivity;
import core.CatalogEntry;
import core.ClientListener;
import core.ClientSetup;
import core.EntryClickAction;
import core.EntryLauncher;
import core.EntryMatcher;
import core.EntryOpenedCallback;
import core.FocusResultRunnable;
import core.GuideCache;
import app.GuideGroup;
import core.GuideGroupPickListener;
import core.GuideIndexLoader;
import core.GuideSearchCallback;
import core.HistoryCategory;
import core.HistoryPickListener;
import core.HistoryStore;
import core.LocalSearchTask;
import core.PrefKeys;
import core.QueryEditorListener;
import core.QueryFilter;
import core.ScopeButtonListener;
import core.ScopeResultsUpdate;
import core.SearchHelper;
import core.SearchResultItem;
import core.SearchResultsAdapter;
import core.SearchableList;
import core.SeriesSearchCallback;
import core.VodSearchCallback;
import core.VodSearchTask;

import kotlin.Pair;
import kotlin.Lazy;

import java.util.Iterator;

import kotlin.collections.MapsKt;
import kotlin.collections.CollectionsKt;
import java.util.Collections;

import kotlin.enums.EnumEntries;

import kotlin.sequences.SequencesKt;
import kotlin.ranges.RangesKt;

import kotlin.LazyKt;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import okhttp3.Call;

import util.Dialogs;

import androidx.appcompat.app.AlertDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;

/**
 * Search UI. The user picks a scope and enters a query:
 *   • All catalog — searches channels, guide, movies and series in place
 *     and lists the results grouped by section.
 *   • Single scope — opens the matching list, series or guide screen
 *     pre-filtered with the query.
 */
public final class CatalogSearchActivity extends BaseActivity {

    /**
     * Scope id of the combined search. performSearch treats id 0 as this scope and sends it to
     * runSearchForScope with a null filter.
     */
    private static final int SCOPE_ALL_ID = 0;

    public EditText queryField;
    public Button searchButton;
    public Button historyButton;
    public LinearLayout scopesContainer;
    public TextView statusText;
    public RecyclerView resultsView;

    /**
     * Its items list is replaced wholesale by runSearchForScope and read by onResume to clamp the
     * restored focus position.
     */
    public final SearchResultsAdapter resultsAdapter = new SearchResultsAdapter(this);
    /**
     * A single worker thread, so successive LocalSearchTask runs never overlap. onDestroy shuts it
     * down with shutdownNow.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final SearchHelper categorySearchHelper = new SearchHelper(this);
    /**
     * Read only through isRemoteSearchEnabled, which casts the getValue() value to Boolean.
     */
    public final Lazy remoteSearchEnabled = LazyKt.lazy(new ActivityValueProvider(this, 1));
    /** Scope entries (label, scope id), built in onCreate. */
    public Object scopeItems = Collections.emptyList();

    /**
     * The client created for the running search, kept so cancelPendingSearch can cancel it. It is
     * separate from DataHolder.xtream.
     */
    public XtreamClient activeSearchSource;
    /**
     * The guide call of the running search; cancelPendingSearch calls cancel() on it and
     * clears it.
     */
    public Call activeGuideCall;
    public Future searchFuture;
    /**
     * Incremented by every cancelPendingSearch. A search captures the value it started with and
     * passes it to all of its callbacks, so a later search leaves older callbacks holding a
     * smaller number.
     */
    public int searchGeneration;
    public boolean destroyed;
    /**
     * Obtained from DataHolder.acquire() in onCreate before canStart, so it is held even when
     * the activity bails out early; onDestroy closes and clears it.
     */
    public AutoCloseable resourceCloseable;

    /** Filters {@code entries} by {@code query} (at most 25 matches) and wraps them as result rows. */
    public static final Serializable matchEntries(CatalogSearchActivity activity, String query, List entries,
            boolean series) {
        // Returns either an ArrayList of result rows or, when any step throws, the
        // throwable, which is why the return type is only Serializable.
        try {
            List matches;
            // With remote search enabled, every entry is filtered with QueryFilter mode 1; a
            // SearchableList otherwise uses its own search; any other list uses QueryFilter mode
            // 2. All three paths stop at 25 matches.
            if (activity.isRemoteSearchEnabled()) {
                matches = SequencesKt.toList(SequencesKt.take(SequencesKt.filter(CollectionsKt.asSequence(entries), new QueryFilter(1, query)), 25));
            } else if (entries instanceof SearchableList) {
                matches = CollectionsKt.take(((SearchableList) entries).search(query), 25);
            } else {
                matches = SequencesKt.toList(SequencesKt.take(SequencesKt.filter(CollectionsKt.asSequence(entries), new QueryFilter(2, query)), 25));
            }
            ArrayList rows = new ArrayList<>(matches.size());
            for (CatalogEntry entry : (Iterable<CatalogEntry>) matches) {
                // Each row opens its entry through EntryClickAction; the series flag decides
                // whether the series or the movie lists are used when it is opened.
                rows.add(new SearchResultItem(entry.title, new EntryClickAction(activity, entry, series)));
            }
            return rows;
        } catch (Throwable t) {
            return t;
        }
    }

    /** Hands the result of one search section over to the main thread. */
    public static final void postScopeResults(int generation, int slot, PlaylistConfig source,
            CatalogSearchActivity activity, Integer scopeFilter, Object result, String sourceId, List scopeLabels,
            List[] drafts, boolean[] scopeDone) {
        // Called from worker and network callbacks. drafts and scopeDone are the per-section
        // arrays created in runSearchForScope and shared by every callback of one search, and slot
        // is the section index within scopeLabels.
        activity.mainHandler.post(new ScopeResultsUpdate(generation, slot, source, activity, scopeFilter, result,
                sourceId, scopeLabels, drafts, scopeDone));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Acquired before the canStart check, so an early return still leaves onDestroy a resource
        // to close.
        resourceCloseable = DataHolder.INSTANCE.acquire();
        if (!canStart()) return;
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(
                android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Seed the catalog state from the default source when nothing is selected yet.
        if (DataHolder.playlist == null) {
            PlaylistConfig first = Prefs.loadPlaylist(this);
            if (first != null) {
                DataHolder.playlist = first;
                DataHolder.xtream = "xtream".equals(first.type)
                        ? new XtreamClient(first, new ClientListener(this, 0))
                        : null;
            }
        }
        PlaylistConfig source = DataHolder.playlist;
        // Without a source nothing can be searched, so the screen closes before any view is
        // inflated. queryField then stays null, which onSaveInstanceState checks for.
        if (source == null) { finish(); return; }
        setContentView(R.layout.activity_catalog_search);

        queryField = findViewById(R.id.queryField);
        searchButton = findViewById(android.R.id.button1);
        historyButton = findViewById(R.id.searchHistoryButton);
        scopesContainer = findViewById(R.id.scopesContainer);
        statusText = findViewById(R.id.statusText);
        resultsView = findViewById(R.id.resultsView);
        resultsView.setLayoutManager(new LinearLayoutManager(this));
        resultsView.setAdapter(resultsAdapter);

        // Restore scope from saved state
        scopeIndex = savedInstanceState != null ? savedInstanceState.getInt("catalog_search.scope", 0) : 0;
        focusedPosition = savedInstanceState != null ? savedInstanceState.getInt("catalog_search.focusedPos", 0) : 0;

        // Prefill from saved state, otherwise from the intent
        String prefill = savedInstanceState != null ? savedInstanceState.getString("catalog_search.query") : null;
        // Saved state takes priority over the intent extra, so a rotation keeps the text the user
        // typed.
        if (prefill == null) prefill = getIntent().getStringExtra("catalog_search_query");
        if (prefill == null) prefill = "";
        if (!prefill.isEmpty()) {
            queryField.setText(prefill);
            queryField.setSelection(prefill.length());
        }

        List<Pair<String, Integer>> items = new ArrayList<>();
        items.add(new Pair<>(getString(R.string.scope_all_catalog), SCOPE_ALL_ID));
        items.add(new Pair<>(getString(R.string.scope_live_channels), 1));
        // Optional scopes are skipped, so positions and ids can differ. A non-xtream source with
        // series but no movies gives ids 0, 1, 3, 4, 5, making position 2 the series scope.
        if ("xtream".equals(source.type) || !DataHolder.vod.isEmpty())
            items.add(new Pair<>(getString(R.string.scope_vod_categories), 2));
        if ("xtream".equals(source.type) || !DataHolder.series.isEmpty())
            items.add(new Pair<>(getString(R.string.scope_series_categories), 3));
        items.add(new Pair<>(getString(R.string.scope_epg), 4));
        items.add(new Pair<>(getString(R.string.scope_live_categories), 5));
        // The history scope (id 6) is offered only when the channel list is not empty.
        if (!DataHolder.allLive.isEmpty())
            items.add(new Pair<>(getString(R.string.scope_history), 6));
        List builtItems = java.util.Collections.unmodifiableList(items);
        scopeItems = builtItems;

        // Clamp the restored scope to the available entries
        if (scopeIndex < 0 || scopeIndex >= builtItems.size()) scopeIndex = 0;
        scopesContainer.removeAllViews();
        float dp = getResources().getDisplayMetrics().density;
        int idx = 0;
        for (Object o : (Iterable) scopeItems) {
            Pair item = (Pair) o;
            int pos = idx++;
            // The selected scope is marked with a check prefix; refreshScopeLabels reapplies the
            // same rule after the selection changes.
            String title = pos == scopeIndex
                    ? "✓ " + item.getFirst() : (String) item.getFirst();
            Button btn = new Button(this);
            btn.setText(title);
            btn.setAllCaps(false);
            btn.setTextSize(13f);
            btn.setTextColor(getColor(R.color.cursor_text));
            btn.setBackgroundResource(R.drawable.button_secondary);
            btn.setMinHeight((int)(42 * dp));
            btn.setPadding((int)(14 * dp), (int)(6 * dp), (int)(14 * dp), (int)(6 * dp));
            // Each button is bound to its position, so button order in scopesContainer must match
            // scopeItems order.
            btn.setOnClickListener(new ScopeButtonListener(pos, 0, this));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd((int)(8 * dp));
            scopesContainer.addView(btn, lp);
        }
        // Set initial scope from intent only on first launch (not rotation)
        if (savedInstanceState == null) {
            int si = -1;
            for (int i = 0; i < ((List<?>) scopeItems).size(); i++) {
                if (((Number) ((Pair) (((List<?>) scopeItems).get(i))).getSecond()).intValue()
                        == getIntent().getIntExtra("catalog_initial_scope", SCOPE_ALL_ID)) { si = i; break; }
            }
            if (si >= 0) scopeIndex = si;
            // The buttons were labelled before the intent scope was applied, so the check mark is
            // redrawn here.
            refreshScopeLabels();
        }
        if (isRemoteSearchEnabled())
            ((TextView) findViewById(R.id.searchCaption)).setText(R.string.search_remote_caption);

        updateHistoryButton();

        // Listener variants 0 and 1 are bound to the search and history buttons.
        searchButton.setOnClickListener(new ActivityClickListener(this, 0));
        historyButton.setOnClickListener(new ActivityClickListener(this, 1));
        queryField.setOnEditorActionListener(new QueryEditorListener(this, 0));

        // Auto-run search when a query was prefilled
        if (!prefill.isEmpty()) {
            // A prefilled query is searched at once; otherwise focus goes to the empty field.
            performSearch();
        } else {
            queryField.requestFocus();
        }
    }

    @Override
    public final void onDestroy() {
        try {
            // Set before cancelling so the flag is already true while the pending search is being
            // torn down.
            destroyed = true;
            cancelPendingSearch();
            SearchHelper helper = categorySearchHelper;
            AlertDialog dialog = (AlertDialog) helper.dialog;
            if (dialog != null) {
                dialog.dismiss();
            }
            helper.dialog = null;
            helper.pendingRequest = null;
            // shutdownNow interrupts a LocalSearchTask still running on the worker thread.
            executor.shutdownNow();
            AutoCloseable closeable = resourceCloseable;
            if (closeable != null) {
                closeable.close();
            }
            resourceCloseable = null;
            super.onDestroy();
        } catch (Throwable t) {
            // close() may throw a checked exception; sneakyThrow rethrows it unchanged instead of
            // wrapping it.
            throw sneakyThrow(t);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Restore focus if returning from the list screen
        if (pendingResultsRestore) {
            pendingResultsRestore = false;
            // Results get focus only when the last search was the combined one and produced rows;
            // single-scope searches set focusOnScopes, which sends focus back to the selected
            // scope button.
            if (!focusOnScopes && resultsAdapter.items.size() != 0) {
                // focusedPosition is passed with 0 and the last row index so a stale position
                // cannot point past the current rows.
                int idx = RangesKt.coerceIn(focusedPosition, 0, resultsAdapter.items.size() - 1);
                resultsView.scrollToPosition(idx);
                resultsView.post(new FocusResultRunnable(idx, 0, this));
                return;
            }
            focusOnScopes = false;
            View target = scopesContainer.getChildAt(scopeIndex);
            // When the scope button is missing or refuses focus, the search button takes it.
            if (target == null || !target.requestFocus())
                searchButton.requestFocus();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Skipped when onCreate returned before inflating the layout.
        if (queryField != null) {
            outState.putString("catalog_search.query", queryField.getText().toString());
            outState.putInt("catalog_search.scope", scopeIndex);
            outState.putInt("catalog_search.focusedPos", focusedPosition);
        }
    }

    public boolean focusOnScopes;
    public boolean pendingResultsRestore;
    public int scopeIndex;
    public int focusedPosition;

    /** Invalidates the running search and cancels its network, guide and worker tasks. */
    public final void cancelPendingSearch() {
        // Bumping the generation first means any result already posted from the old search carries
        // an older number.
        searchGeneration++;
        XtreamClient client = activeSearchSource;
        if (client != null) {
            client.cancel();
        }
        activeSearchSource = null;
        Call guideIndex = activeGuideCall;
        if (guideIndex != null) {
            guideIndex.cancel();
        }
        activeGuideCall = null;
        Future future = searchFuture;
        if (future != null) {
            // true interrupts the worker if LocalSearchTask is already running; each field is
            // cleared so a second call does nothing more.
            future.cancel(true);
        }
        searchFuture = null;
    }

    public final void performSearch() {
        PlaylistConfig source = DataHolder.playlist;
        if (source == null) return;
        Pair current = (Pair) ((List<?>) scopeItems).get(scopeIndex);
        String scopeLabel = (String) current.getFirst();
        int scope = ((Number) current.getSecond()).intValue();

        // Recent history opens directly as a chooser dialog.
        if (scope == 6) {
            showHistoryDialog();
            return;
        }

        // The text is trimmed before the empty check, and the returned value is what
        // gets searched and stored.
        String query = queryField.getText().toString().trim();
        if (query.isEmpty()) {
            queryField.requestFocus();
            return;
        }
        // Only queries of up to 160 characters are saved. With history [a, b, c] and query b, the
        // result is [b, a, c], capped at 12 and stored per source id.
        if (query.length() <= 160) {
            // Insert the submitted query at the front of history, drop
            // older entries equal to it and keep at most 12 entries.
            Collection recent = java.util.Collections.singletonList(query);
            List previous = loadSearchHistory();
            ArrayList filtered = new ArrayList<>();
            for (Object s : previous) if (!((String) s).equalsIgnoreCase(query)) filtered.add(s);
            List prefsToWrite = CollectionsKt.take(CollectionsKt.plus(recent, (Iterable) filtered), 12);
            Prefs.putString(this,
                    "catalog_search_history:" + PrefKeys.scopeSuffix(DataHolder.getPlaylistId()),
                    new JSONArray((Collection) prefsToWrite).toString());
            updateHistoryButton();
        }

        focusOnScopes = scope != SCOPE_ALL_ID;

        // Remote search applies only to ids 2 (movies) and 3 (series). The id is passed on as the
        // section filter, matching positions 2 and 3 in runSearchForScope's labels.
        boolean useOnlineSearch = isRemoteSearchEnabled() && 2 <= scope && scope < 4;

        if (useOnlineSearch) {
            runSearchForScope(source, query, scope);
            return;
        }

        if (scope == SCOPE_ALL_ID) { // All catalog
            runSearchForScope(source, query, null);
            return;
        }

        if (scope == 1 || scope == 2 || scope == 3) {
            pendingResultsRestore = true;
            // Series open in SeriesActivity only for xtream sources; other sources list series
            // through ChannelListActivity in m3u_episodes mode.
            if (scope == 3 && "xtream".equals(source.type)) {
                Intent intent = new Intent(this, SeriesActivity.class);
                intent.putExtra("level", SeriesActivity.LEVEL_SERIES);
                intent.putExtra("title", getString(R.string.scope_series_categories));
                intent.putExtra("search", true);
                intent.putExtra("catalog_search_query", query);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, ChannelListActivity.class);
                intent.putExtra("mode", scope == 1 ? "all" : scope == 2 ? "vod" : "m3u_episodes");
                intent.putExtra("title", scopeLabel);
                intent.putExtra("search", true);
                intent.putExtra("catalog_search_query", query);
                startActivity(intent);
            }
            return;
        }

        if (scope == 4) {
            ArrayList<GuideGroup> allGroups = GuideGroup.list(this);
            // One guide group opens GuideActivity directly, several show a chooser, and no groups
            // does nothing.
            if (allGroups.size() == 1) {
                pendingResultsRestore = true;
                startActivity(new Intent(this, GuideActivity.class)
                        .putExtra("guide_initial_group", allGroups.get(0).id)
                        .putExtra("catalog_search_query", query));
            } else if (!allGroups.isEmpty()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.search_epg_all);
                ArrayList<String> titles = new ArrayList<>(allGroups.size());
                for (GuideGroup group : allGroups) titles.add(group.name);
                builder.setItems(titles.toArray(new String[0]),
                        new GuideGroupPickListener(this, allGroups, query, 0));
                AlertDialog dialog = builder.setNegativeButton(android.R.string.cancel, null).create();
                Dialogs.INSTANCE.show(dialog);
            }
            return;
        }

        if (scope == 5) {
            pendingResultsRestore = true;
            // Scope 5 goes through categorySearchHelper with the source and query;
            // pendingResultsRestore is set so focus is restored on return.
            categorySearchHelper.search(source, query);
        }
    }

    public final boolean isRemoteSearchEnabled() {
        return (Boolean) remoteSearchEnabled.getValue();
    }

    /** Opens a matched movie or series entry, with each category name mapped to itself. */
    public final void openEntry(CatalogEntry entry, boolean series) {
        // Picks the series or movie lists from DataHolder according to the series flag.
        List entries = series ? DataHolder.series : DataHolder.vod;
        Iterable categories = (series ? DataHolder.seriesCategories() : DataHolder.vodCategories()).keySet();
        EntryMatcher matcher = new EntryMatcher(0, entries);
        int capacity = MapsKt.mapCapacity(((Collection) categories).size());
        // Capacity is raised to at least 16; each category key is stored as both key and value.
        Map map = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
        for (Object category : categories) {
            map.put(category, category);
        }
        EntryLauncher.launch(this, entry, matcher, map, null, new EntryOpenedCallback(this, series), null);
    }

    // ── Recent history (dialog picker) ────────────────────────

    public final void updateHistoryButton() {
        // Disabled when no history is stored for the current source.
        historyButton.setEnabled(!loadSearchHistory().isEmpty());
    }

    public final void showHistoryDialog() {
        String pid = DataHolder.getPlaylistId();
        HistoryStore helper = new HistoryStore(this, pid);
        List searches = helper.recentQueries();
        EnumEntries categories = HistoryCategory.getEntries();
        ArrayList labels = new ArrayList<>(categories.size());
        Iterator iterator = categories.iterator();
        while (iterator.hasNext()) {
            labels.add(getString(((HistoryCategory) iterator.next()).titleRes));
        }
        // Category labels come first and the recent queries follow, so a clicked position below
        // the category count is a category and any later one is a query.
        ArrayList options = new ArrayList<>(CollectionsKt.plus(labels, (Iterable) searches));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.scope_history);
        builder.setItems((CharSequence[]) options.toArray(new String[0]),
                new HistoryPickListener(categories, searches, this, helper, options, 0));
        AlertDialog dialog = builder.setNegativeButton(android.R.string.cancel, null).create();
        Dialogs.INSTANCE.show(dialog);
    }

    public final List loadSearchHistory() {
        try {
            // The key carries the same source suffix used when history is written in
            // performSearch.
            String raw = Prefs.getString(this,
                    "catalog_search_history:" + PrefKeys.scopeSuffix(DataHolder.getPlaylistId()));
            JSONArray arr = new JSONArray(raw == null ? "[]" : raw);
            // Reads at most 12 entries; a missing value counts as an empty array, and any parse
            // failure returns an empty list.
            int count = Math.min(arr.length(), 12);
            List<String> out = new ArrayList<>(count);
            for (int i = 0; i < count; i++) out.add(arr.getString(i));
            return out;
        } catch (Throwable t) { return java.util.Collections.emptyList(); }
    }

    public final void refreshScopeLabels() {
        int childCount = scopesContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = scopesContainer.getChildAt(i);
            Button button = child instanceof Button ? (Button) child : null;
            if (button != null) {
                // Relies on child i being the button built for scopeItems position i.
                String title = (String) ((Pair) ((List<?>) scopeItems).get(i)).getFirst();
                if (i == scopeIndex) {
                    title = "✓ " + title;
                }
                button.setText(title);
            }
        }
    }

    // ── Search ─────────────────────────────

    /** {@code scopeFilter} is null for "All catalog", or the index of the
     *  single section whose results are shown. */
    public final void runSearchForScope(PlaylistConfig s, String query, Integer scopeFilter) {
        // Cancels any earlier search before capturing the new generation as taskGen.
        cancelPendingSearch();
        final int taskGen = searchGeneration;

        final String pidForSearch = DataHolder.getPlaylistId();
        // References to the DataHolder lists are captured now, so the worker uses the lists that
        // were current when the search started.
        final List sourceChannels = DataHolder.allLive;
        final List sourceVod = DataHolder.vod;
        final List sourceSeries = DataHolder.series;
        PlaylistConfig xc = "xtream".equals(s.type) ? s : null;
        XtreamClient searchSource;
        if (xc != null) {
            // A fresh client with no listener is created per search, so cancelling it leaves
            // DataHolder.xtream untouched.
            searchSource = new XtreamClient(xc, null);
            ClientSetup.attach(searchSource, new SearchHelper(this, pidForSearch), s);
        } else {
            searchSource = null;
        }
        activeSearchSource = searchSource;
        // With an xtream source or any local movies or series there are four sections (channels,
        // guide, movies, series); otherwise only channels and guide. drafts and scopeDone are
        // sized to match.
        boolean hasSearchSource = searchSource != null || !sourceVod.isEmpty() || !sourceSeries.isEmpty();
        List scopeLabels = hasSearchSource
                ? java.util.Arrays.asList(new String[]{getString(R.string.search_section_channels),
                        getString(R.string.search_section_epg), getString(R.string.search_section_movies),
                        getString(R.string.search_section_series)})
                : java.util.Arrays.asList(new String[]{getString(R.string.search_section_channels),
                        getString(R.string.search_section_epg)});
        List[] drafts = new List[scopeLabels.size()];
        boolean[] scopeDone = new boolean[scopeLabels.size()];
        // ── Pre-render one pending header per shown section ──
        ArrayList<String> filteredLabels = new ArrayList<>();
        int index = 0;
        for (Object label : scopeLabels) {
            // With scopeFilter 2 only the movies label is kept; with null all labels are kept.
            if (scopeFilter == null || index == scopeFilter.intValue())
                filteredLabels.add((String) label);
            index++;
        }
        ArrayList initial = new ArrayList<>(filteredLabels.size());
        for (String scopeLabel : filteredLabels)
            initial.add(new SearchResultItem(scopeLabel + " · " + getString(R.string.search_searching_placeholder),
                    null));
        SearchResultsAdapter ad = resultsAdapter;
        ad.items = initial;
        ad.notifyDataSetChanged();

        // Channel and local movie and series matching runs off the main thread; its Future is kept
        // so cancelPendingSearch can interrupt it.
        LocalSearchTask task = new LocalSearchTask(scopeFilter, this, searchSource, hasSearchSource, sourceVod,
                sourceSeries, sourceChannels, query, pidForSearch, taskGen, s, drafts, scopeDone, scopeLabels);
        searchFuture = executor.submit(task);

        // The guide section is searched only in the combined scope.
        if (scopeFilter == null) {
            String guideUrl = GuideCache.guideUrl(this, pidForSearch, s, DataHolder.epgUrls);
            Call guideIndex;
            if (guideUrl != null) {
                Object loaded;
                try {
                    // The request and its call are made on the calling thread; an unusable URL
                    // leaves guideIndex null.
                    loaded = GuideIndexLoader.codec.newCall(GuideIndexLoader.request(guideUrl));
                } catch (Throwable t) {
                    loaded = t;
                }
                guideIndex = (Call) (loaded instanceof Throwable ? null : loaded);
            } else {
                guideIndex = null;
            }
            activeGuideCall = guideIndex;
            if (guideIndex == null) {
                // The guide section still completes: a missing guide URL posts an empty list, and an
                // unusable one posts an IllegalArgumentException, both in slot 1.
                Object result = guideUrl == null ? java.util.Collections.emptyList() : new IllegalArgumentException();
                postScopeResults(taskGen, 1, s, this, scopeFilter, result, pidForSearch, scopeLabels, drafts,
                        scopeDone);
            } else {
                // Programmes from 6 hours ago up to 38 hours ahead.
                long now = System.currentTimeMillis();
                GuideSearchCallback cb = new GuideSearchCallback(guideIndex, sourceChannels, query, this, taskGen, s,
                        pidForSearch, drafts, scopeDone, scopeLabels, scopeFilter);
                // 21600000 ms is 6 × 3600000 and 136800000 ms is 38 × 3600000, measured from the
                // same now.
                GuideCache.search(guideIndex, now - 21600000L, now + 136800000L, query, null, null, cb, 48);
            }
        }

        // Online movie and series lookups, at most 25 results each.
        if ((scopeFilter == null || scopeFilter.intValue() != 3) && searchSource != null) {
            boolean remote = isRemoteSearchEnabled();
            VodSearchCallback vodCallback = new VodSearchCallback(this, taskGen, s, pidForSearch, drafts, scopeDone,
                    scopeLabels, scopeFilter);
            searchSource.execute(false, new VodSearchTask(searchSource, vodCallback, query, 25, remote));
        }
        // Series are looked up unless the search is limited to movies (filter 2); both lookups
        // pass the current remote flag.
        if ((scopeFilter == null || scopeFilter.intValue() != 2) && searchSource != null) {
            boolean remote = isRemoteSearchEnabled();
            searchSource.searchSeries(null, query, 25, new SeriesSearchCallback(this, query, taskGen, s, pidForSearch,
                    drafts, scopeDone, scopeLabels, scopeFilter), remote);
        }
    }

    /**
     * Generic erasure removes the cast, so the caught throwable is thrown without being declared
     * or wrapped.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
