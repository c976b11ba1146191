/*
 * Builds a screen of horizontal rails of movie or series cards for the current provider session,
 * and sends card clicks on to the player, series and channel screens. onCreate restores the
 * session, wires up the views and calls loadContent. loadContent either reuses catalog lists held
 * in DataHolder or fetches them through an XtreamClient, and loadRails then hands those lists to
 * a RailLoadTask on a single background thread. The buildRail, buildProviderRails, buildRecentRail
 * and buildContinueRail methods and the card factories turn catalog data into RailModel and
 * CardModel values for railAdapter. requestCounter and loadGeneration are passed with requests and
 * bumped on each reload, on resume and in onDestroy, so an older request always carries a smaller
 * value than the latest one.
 */
package com.torverix.popplayer;

import core.ActivityAction;
import core.ArtKind;
import core.BaseActivity;
import core.ButtonClick;
import core.CardModel;
import core.ClientBinder;
import core.ClientStateListener;
import core.DetailLevel;
import core.EntryComparator;
import core.EntryKeySelector;
import core.FocusTask;
import core.ItemClick;
import core.LayoutChangeHandler;
import core.LazyRailFactory;
import core.LoadCallback;
import core.Market;
import core.MarketPredicate;
import core.MediaCardClick;
import core.MediaItem;
import core.MediaMetadata;
import core.MembershipPredicate;
import core.ProviderPredicate;
import core.RailAdapter;
import core.RailCache;
import core.RailLoadTask;
import core.RailModel;
import core.RankedItem;
import core.RecentResult;
import core.Region;
import core.RegionScope;
import core.SessionCallback;
import core.SnapshotMode;
import core.TrendBuilder;
import core.TrendPeriod;
import core.TrendResult;
import core.TrendSnapshot;
import core.TrendSource;
import core.TrendStatus;
import core.WatchEntry;
import core.WatchHistoryStore;

import kotlin.Lazy;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

import kotlin.sequences.SequencesKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import core.CardMeta;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.os.ConfigurationCompat;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

import core.ScoreRank;

public final class MediaCatalogActivity extends BaseActivity {
    /**
     * Shared by every instance and passed to each RailLoadTask; volatile so the loader thread
     * reads the latest reference written.
     */
    public static volatile RailCache railCache = new RailCache();
    public TextView tvTitle;
    public TextView tvStatus;
    public ProgressBar progress;
    public Button btnBrowseAll;
    public RecyclerView rvRails;
    public boolean seriesMode;
    public boolean favoritesOnly;
    /**
     * Loader from the latest xtream fetch; loadContent and onDestroy cancel it before it is
     * replaced or the screen goes away.
     */
    public XtreamClient currentLoader;
    /**
     * Cancelled in onDestroy along with currentLoader.
     */
    public XtreamClient pendingLoader;
    public AutoCloseable subscription;
    // Bumped to invalidate rail loads that are still running.
    public volatile int loadGeneration;
    /**
     * Main-thread request number handed to each LoadCallback; loadContent increments it per call
     * and onDestroy once more, so a callback built earlier holds a smaller value.
     */
    public int requestCounter;
    /**
     * Set first thing in onDestroy; volatile so a background task sees the change without locking.
     */
    public volatile boolean destroyed;
    /**
     * Rail key that scrollToAnchor looks for among the adapter's rails; null leaves the scroll
     * position alone.
     */
    public String anchorKey;
    public int retryCount;
    /**
     * Set when another screen is opened from here and cleared by the next onResume, so the anchor
     * scroll runs once per return.
     */
    public boolean scrollPending;
    public final RailAdapter railAdapter = new RailAdapter(this);
    /**
     * One worker thread, so rail load tasks run one after another in submission order; shutdownNow
     * in onDestroy interrupts the running one.
     */
    public final ExecutorService loaderExecutor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Lazy holders of the rail loader's helpers, made by LazyRailFactory 0, 1 and 2: the market, an
     * item's metadata and an item's history key.
     */
    public final Lazy lazyMarket;
    public final Lazy lazyMetadata;
    public final Lazy lazyHistoryKey;
    /**
     * Read from Prefs in onCreate and again on every onResume; a change triggers a full
     * loadContent, and LOW short-circuits loading.
     */
    public DetailLevel detailLevel;
    /**
     * Catalog inputs for loadRails: the movies, the series and the episodes.
     */
    public List movieList;
    public List seriesList;
    public List episodeList;

    /**
     * Runs before onCreate, so the three lists start as an empty list and detailLevel as
     * MEDIUM until Prefs is read.
     */
    public MediaCatalogActivity() {
        lazyMarket = kotlin.LazyKt.lazy(new LazyRailFactory(this, 0));
        lazyMetadata = kotlin.LazyKt.lazy(new LazyRailFactory(this, 1));
        lazyHistoryKey = kotlin.LazyKt.lazy(new LazyRailFactory(this, 2));
        detailLevel = DetailLevel.MEDIUM;
        List emptyList = java.util.Collections.emptyList();
        movieList = emptyList;
        seriesList = emptyList;
        episodeList = emptyList;
    }

    // Bit 4 of defaults drops the extra meta text.
    public static CardModel createMediaCard(MediaCatalogActivity activity, MediaItem item, String fallbackMeta, int defaults) {
        String badge = null;
        // With defaults 4, or any value with that bit set such as 6, extraMeta is null; with 0 or
        // 2 fallbackMeta is passed through unchanged.
        String extraMeta = (defaults & 4) != 0 ? null : fallbackMeta;
        // The parts start with null, then the optional extra meta, then the text CardMeta.line produces
        // from the item metadata and ratingStyle; an empty result becomes null below, so the card
        // gets no meta line.
        String metadata = CollectionsKt.joinToString(ArraysKt.filterNotNull(new String[]{null, extraMeta,
                CardMeta.line(item.metadata, activity, activity.detailLevel.ratingStyle)}), " \u00b7 ", "", "", -1, "...", null);
        String metaText = metadata.length() == 0 ? null : metadata;
        // The badge gets the rating label only when ratings are shown and the item has metadata;
        // otherwise it stays null.
        if (activity.detailLevel.showRatings) {
            MediaMetadata itemMetadata = item.metadata;
            if (itemMetadata != null) {
                badge = itemMetadata.ratingLabel;
            }
        }
        ArtKind artKind = ArtKind.POSTER;
        // Click handler with variant 0; createEpisodeCard uses variant 1 of the same
        // MediaCardClick type.
        MediaCardClick click = new MediaCardClick(activity, item, 0);
        String title = item.title;
        String art = item.art;
        return new CardModel(title, art, metaText, badge, artKind, click, null, item, 64);
    }

    /**
     * Schedules a rail build tagged with generation; callers bump loadGeneration first and pass
     * the new value.
     */
    public static void loadRails(MediaCatalogActivity activity, int generation) {
        // With no session nothing is scheduled, even if the caller already bumped loadGeneration.
        PlaylistConfig session = DataHolder.playlist;
        if (session == null) {
            return;
        }
        String scopeKey = DataHolder.scope;
        DetailLevel level = activity.detailLevel;
        // The region passed is fixed rather than taken from the session or the device.
        Region region = new Region("ZZ", RegionScope.GLOBAL);
        // The lists and settings are read here on the calling thread, so the task works on the
        // references current at submission even if loadContent assigns new lists afterwards.
        List movies = activity.movieList;
        List series = activity.seriesList;
        List episodes = activity.episodeList;
        RailCache store = MediaCatalogActivity.railCache;
        // The task receives series, then movies, then episodes, in that order.
        activity.loaderExecutor.execute(new RailLoadTask(activity, generation, scopeKey, session, store, level, series, movies,
                episodes, region));
    }

    public static final void addDailyRail(TrendBuilder builder, Region scope, Market market, MediaCatalogActivity activity,
            int maxRows, ArrayList rails, List items, Function1 metadata, Function1 previews, Function1 title) {
        // Builds a DAILY trend filtered by a MarketPredicate for the given market and turns it
        // into a rail with id "daily". The rail is appended only when it has at least one card, so
        // an empty daily trend adds nothing even though buildRail would give it an empty text.
        TrendPeriod period = TrendPeriod.DAILY;
        RailModel rail = activity.buildRail("daily", period,
                builder.build(scope, market, period, items, metadata, previews, new MarketPredicate(market, 0), false), maxRows,
                title);
        if (!((Collection) rail.items).isEmpty()) {
            rails.add(rail);
        }
    }

    public static final String sessionCacheKey(MediaCatalogActivity activity) {
        // Returns null without a session. Otherwise it returns a JSON array text of the scope
        // followed by the session type, host, username, password and M3U URL, so sessions
        // that differ in any of these get different keys; scope "a" with type "xtream" gives text
        // starting ["a","xtream".
        PlaylistConfig session = DataHolder.playlist;
        if (session != null) {
            Context applicationContext = activity.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
            applicationContext.getSharedPreferences("watch_progress", Context.MODE_PRIVATE);
            String scopeKey = DataHolder.scope;
            String key = new JSONArray().put(scopeKey).put(session.type).put(session.host).put(session.user)
                    .put(session.pass).put(session.m3uUrl).toString();
            Intrinsics.checkNotNullExpressionValue(key, "toString(...)");
            return key;
        }
        return null;
    }

    public static List takeFirst(int n, List list) {
        // With n = 3 and five items, a new list of the first three is returned; with two items the
        // same list instance comes back, not a copy. A negative n always reaches new ArrayList(n),
        // which throws IllegalArgumentException.
        if (list.size() <= n) {
            return list;
        }
        ArrayList result = new ArrayList<>(n);
        for (int index = 0; index < n; index++) {
            result.add(list.get(index));
        }
        return result;
    }

    // Adds a rail unless one with the same leading items was added already.
    public static final void addRailIfNew(int maxRows, LinkedHashSet keys, List rails, String label, Function1 title, String key,
            String id, List items) {
        // An empty item list never produces a rail, not even an empty one.
        if (!items.isEmpty()) {
            List top = CollectionsKt.take((Iterable) items, maxRows);
            // keys is shared across calls, and LinkedHashSet.add returns false for an equal list,
            // so a later rail whose leading cards match an earlier one element by element is
            // dropped. With maxRows 2, ratings [A,B,C] and then views [A,B,D] both give [A,B], and
            // only the first rail is kept.
            if (keys.add(top)) {
                Iterable topItems = (Iterable) top;
                ArrayList cards = new ArrayList<>(top.size());
                for (Object item : topItems) {
                    // The caller's title mapper makes one card per kept item, in the same order.
                    cards.add(title.invoke(item));
                }
                // The RailModel gets key as its identifier, id in the title position and label in
                // the subtitle position, the same order buildRail uses for id, title and subtitle.
                rails.add(new RailModel(key, id, label, null, cards));
            }
        }
    }

    public final String formatDate(long millis) {
        // Formatted in the screen's locale rather than the JVM default.
        String formatted = DateFormat.getDateInstance(DateFormat.MEDIUM, currentLocale()).format(new Date(millis));
        Intrinsics.checkNotNullExpressionValue(formatted, "format(...)");
        return formatted;
    }

    public final void loadContent() {
        PlaylistConfig session = DataHolder.playlist;
        if (session == null) {
            return;
        }
        // The new request number is taken before the old loader is cancelled and is passed to
        // LoadCallback below, so a callback from a cancelled fetch carries an older number.
        int generation = requestCounter + 1;
        requestCounter = generation;
        // Bumping loadGeneration here leaves any earlier RailLoadTask holding a stale generation,
        // whichever branch follows.
        loadGeneration++;
        XtreamClient loaderToCancel = currentLoader;
        if (loaderToCancel != null) {
            // This only stops the previous fetch; currentLoader is replaced further down, and only
            // on the xtream fetch path.
            loaderToCancel.cancel();
        }
        DetailLevel level = detailLevel;
        DetailLevel low = DetailLevel.LOW;
        List emptyList = java.util.Collections.emptyList();
        // At LOW detail the normal screen shows only a status message and the placeholder rails,
        // with no catalog load; favourites mode skips this and carries on.
        if (level == low && !favoritesOnly) {
            View progressView = progress;
            if (progressView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("progress");
                throw null;
            }
            progressView.setVisibility(View.GONE);
            View statusView = tvStatus;
            if (statusView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvStatus");
                throw null;
            }
            statusView.setVisibility(View.VISIBLE);
            TextView statusText = tvStatus;
            if (statusText == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvStatus");
                throw null;
            }
            statusText.setText(R.string.media_basic_mode_hint);
            // The lists are emptied so buildRails and any later loadRails see no catalog items.
            movieList = emptyList;
            seriesList = emptyList;
            episodeList = emptyList;
            buildRails();
            return;
        }
        // Non-xtream sessions take the movies and episodes already held in DataHolder and have
        // no separate series list; loadGeneration is bumped again so this task gets a value no
        // earlier task had.
        if (!Intrinsics.areEqual(session.type, "xtream")) {
            movieList = DataHolder.movies;
            episodeList = DataHolder.episodes;
            seriesList = emptyList;
            loadGeneration++;
            loadRails(this, loadGeneration);
            return;
        }
        // In movie mode, movies already cached in DataHolder are reused without a fetch; series
        // mode always fetches, and so does movie mode when the cache is empty.
        if (!seriesMode && !((Collection) DataHolder.movies).isEmpty()) {
            movieList = DataHolder.movies;
            loadGeneration++;
            loadRails(this, loadGeneration);
            return;
        }
        View progressView = progress;
        if (progressView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("progress");
            throw null;
        }
        progressView.setVisibility(View.VISIBLE);
        View statusView = tvStatus;
        if (statusView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvStatus");
            throw null;
        }
        statusView.setVisibility(View.VISIBLE);
        TextView statusText = tvStatus;
        if (statusText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvStatus");
            throw null;
        }
        // The status text differs between series and movie fetches while the progress bar shows.
        statusText.setText(seriesMode ? R.string.media_series : R.string.media_vod_loading);
        XtreamClient loader = new XtreamClient(session, null);
        // The listener is bound with the scope current at this moment.
        ClientBinder.bind(loader, new ClientStateListener(this, DataHolder.scope), session);
        currentLoader = loader;
        if (!seriesMode) {
            Context appCtx = getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(appCtx, "getApplicationContext(...)");
            // Movies load with the application context and the current detail level; the callback
            // carries the request number with variant 0, and series use variant 1.
            loader.loadMovies(appCtx, detailLevel, new LoadCallback(this, generation, 0));
            return;
        }
        // Series are requested with a null first argument, an empty string and Integer.MAX_VALUE.
        loader.loadSeries(null, "", Integer.MAX_VALUE, new LoadCallback(this, generation, 1), false);
    }

    public final void openBrowseAll() {
        // Set before the session check, so even a call that does nothing makes the next onResume
        // try the anchor scroll.
        scrollPending = true;
        PlaylistConfig session = DataHolder.playlist;
        if (session == null) {
            return;
        }
        // Movies open the program's movie list (ChannelListActivity in "vod" mode) and series its
        // series categories (SeriesActivity at level 0), each titled for Xtream or other providers.
        boolean series = seriesMode;
        String type = session.type;
        if (!series) {
            if (Intrinsics.areEqual(type, "xtream")) {
                startActivity(new Intent(this, ChannelListActivity.class).putExtra("mode", "vod")
                        .putExtra("title", getString(R.string.media_movies)));
                return;
            }
            startActivity(new Intent(this, ChannelListActivity.class).putExtra("mode", "vod")
                    .putExtra("title", getString(R.string.media_vod)));
            return;
        }
        if (Intrinsics.areEqual(type, "xtream")) {
            startActivity(new Intent(this, SeriesActivity.class).putExtra("level", SeriesActivity.LEVEL_CATEGORIES)
                    .putExtra("title", getString(R.string.media_series)));
            return;
        }
        startActivity(new Intent(this, SeriesActivity.class).putExtra("level", SeriesActivity.LEVEL_CATEGORIES)
                .putExtra("title", getString(R.string.media_episodes)));
    }

    public final void playItem(MediaItem item, boolean episode) {
        // Marks the departure so onResume scrolls back to the anchor afterwards.
        scrollPending = true;
        // The player gets the url, title and art straight from the item; onDemand and
        // watch_history are always true, and watch_episode comes from the argument.
        startActivity(new Intent(this, PlayerActivity.class).putExtra("onDemand", true).putExtra("watch_history", true)
                .putExtra("watch_episode", episode).putExtra("watch_art", item.art).putExtra("url", item.url)
                .putExtra("title", item.title));
    }

    public final void buildRails() {
        // The placeholder layout is a continue rail built from watch history with empty catalog
        // lists, so its art comes only from the history entries, followed by the browse-all rail.
        List primaryRail = new ArrayList<>();
        List emptyList = java.util.Collections.emptyList();
        RailModel continueRail = buildContinueRail(emptyList, emptyList, emptyList);
        if (continueRail != null) {
            primaryRail.add(continueRail);
        }
        String label = getString(seriesMode ? R.string.media_row_all_series : R.string.media_row_all_movies);
        Intrinsics.checkNotNullExpressionValue(label, "getString(...)");
        // The "all" rail holds a single card, the browse-all card, and its label depends on
        // seriesMode.
        List browseCards = java.util.Collections.singletonList(createBrowseAllCard());
        primaryRail.add(new RailModel("all", label, null, null, browseCards));
        List immutableRails = java.util.Collections.unmodifiableList(primaryRail);
        RailAdapter adapter = railAdapter;
        Intrinsics.checkNotNullParameter(immutableRails, "items");
        adapter.items = immutableRails;
        adapter.notifyDataSetChanged();
        View railsView = rvRails;
        if (railsView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rvRails");
            throw null;
        }
        // Registers a LayoutChangeHandler with variant 2 on the rails view after the items are
        // set.
        railsView.addOnLayoutChangeListener(new LayoutChangeHandler(this, 2));
    }

    public final void scrollToAnchor() {
        String anchor = this.anchorKey;
        if (anchor != null) {
            RailAdapter adapter = railAdapter;
            Iterator iterator = ((List) adapter.items).iterator();
            // Linear search by rail key: index ends at the first match, or at -1 when there is
            // none, in which case nothing scrolls.
            int index = 0;
            while (true) {
                if (!iterator.hasNext()) {
                    index = -1;
                    break;
                }
                if (Intrinsics.areEqual(((RailModel) iterator.next()).key, anchor)) {
                    break;
                }
                index++;
            }
            if (index < 0) {
                return;
            }
            RecyclerView railsView = rvRails;
            if (railsView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("rvRails");
                throw null;
            }
            // scrollToPosition is called with the index, then a FocusTask for the same index is posted, so it
            // runs on a later pass of the main looper.
            railsView.scrollToPosition(index);
            View postTarget = rvRails;
            if (postTarget == null) {
                Intrinsics.throwUninitializedPropertyAccessException("rvRails");
                throw null;
            }
            postTarget.post(new FocusTask(index, 3, this));
            return;
        }
    }

    public final CardModel createSeriesCard(SeriesItem series, String metaLabel) {
        // The parts are the caller's label and the text CardMeta.line gives for the series metadata; an
        // empty result becomes null.
        String metadata = CollectionsKt.joinToString(ArraysKt.filterNotNull(new String[]{metaLabel, CardMeta.line(series.metadata, this, detailLevel.ratingStyle)}),
                " \u00b7 ", "", "", -1, "...", null);
        int length = metadata.length();
        String badge = null;
        String metaText = length == 0 ? null : metadata;
        if (detailLevel.showRatings) {
            MediaMetadata seriesMetadata = series.metadata;
            if (seriesMetadata != null) {
                badge = seriesMetadata.ratingLabel;
            }
        }
        ArtKind artKind = ArtKind.POSTER;
        // Clicks carry the series through ItemClick variant 9. The key is "series:" plus the id,
        // so id 42 gives "series:42", while createMediaCard cards pass no key.
        ItemClick click = new ItemClick(this, 9, series);
        String key = "series:" + series.id;
        String title = series.name;
        String cover = series.cover;
        return new CardModel(title, cover, metaText, badge, artKind, click, key, null, 128);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Acquired before canProceed, so the subscription exists even when onCreate returns early,
        // and onDestroy still closes it.
        subscription = DataHolder.INSTANCE.acquire();
        if (!canProceed()) {
            return;
        }
        // When DataHolder holds no session, the session and scope are restored from Prefs, and
        // only xtream sessions get a client with a SessionCallback.
        if (DataHolder.playlist == null) {
            PlaylistConfig session = Prefs.readSession(this);
            if (session != null) {
                DataHolder.playlist = session;
                DataHolder.scope = Prefs.readScope(this);
                DataHolder.xtream = Intrinsics.areEqual(session.type, "xtream") ? new XtreamClient(session, new SessionCallback(this, 2)) : null;
            }
        }
        // If there is still no session, nothing can be shown, so the screen finishes.
        if (DataHolder.playlist == null) {
            finish();
            return;
        }
        // Only the exact extra value "series" selects series mode; a missing extra means movies.
        seriesMode = Intrinsics.areEqual(getIntent().getStringExtra("media_type"), "series");
        favoritesOnly = getIntent().getBooleanExtra("favorites_only", false);
        detailLevel = Prefs.readDetailLevel(this);
        setContentView(R.layout.activity_media_catalog);
        tvTitle = (TextView) findViewById(R.id.catalogTitle);
        tvStatus = (TextView) findViewById(R.id.catalogStatus);
        progress = (ProgressBar) findViewById(R.id.catalogProgress);
        findViewById(R.id.catalogHeaderAction).setVisibility(View.GONE);
        btnBrowseAll = (Button) findViewById(R.id.btnBrowseAll);
        rvRails = (RecyclerView) findViewById(R.id.rvRails);
        TextView titleView = tvTitle;
        if (titleView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvTitle");
            throw null;
        }
        // The title follows this priority: favourites, then series, then movies.
        titleView.setText(favoritesOnly ? R.string.media_favorites : seriesMode ? R.string.media_series : R.string.media_movies);
        if (favoritesOnly) {
            View browseButton = btnBrowseAll;
            if (browseButton == null) {
                Intrinsics.throwUninitializedPropertyAccessException("btnBrowseAll");
                throw null;
            }
            browseButton.setVisibility(View.GONE);
        }
        RecyclerView railsView = rvRails;
        if (railsView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rvRails");
            throw null;
        }
        railsView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        RecyclerView adapterTarget = rvRails;
        if (adapterTarget == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rvRails");
            throw null;
        }
        adapterTarget.setAdapter(railAdapter);
        View browseButton = btnBrowseAll;
        if (browseButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnBrowseAll");
            throw null;
        }
        browseButton.setOnClickListener(new ButtonClick(this, 4));
        // Favourites skip the placeholder rails and go straight to loadContent, which never takes
        // the LOW shortcut for them.
        if (!favoritesOnly) {
            buildRails();
        }
        loadContent();
    }

    @Override
    public final void onDestroy() {
        try {
            // The flag and both counters change first, so any callback or task that finishes
            // during teardown already sees stale values.
            destroyed = true;
            loadGeneration++;
            requestCounter++;
            XtreamClient loaderToCancel = currentLoader;
            if (loaderToCancel != null) {
                loaderToCancel.cancel();
            }
            XtreamClient pendingToCancel = pendingLoader;
            if (pendingToCancel != null) {
                pendingToCancel.cancel();
            }
            // shutdownNow interrupts the worker thread; buildContinueRail checks that flag and
            // returns null when it is set.
            loaderExecutor.shutdownNow();
            AutoCloseable subscription = this.subscription;
            if (subscription != null) {
                // close may throw a checked exception, which the catch passes on unchanged through
                // sneakyThrow.
                subscription.close();
            }
            this.subscription = null;
            super.onDestroy();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        DetailLevel fresh = Prefs.readDetailLevel(this);
        DetailLevel current = detailLevel;
        // A changed detail level needs the full loadContent path, which may fetch again or switch
        // to the LOW message.
        if (fresh != current) {
            detailLevel = fresh;
            loadContent();
        } else if (current != DetailLevel.LOW && rvRails != null && ((List) railAdapter.items).size() > 0) {
            loadGeneration++;
            loadRails(this, loadGeneration);
        }
        // Cleared once here, so a later resume that did not go through openBrowseAll or playItem
        // does not scroll.
        if (scrollPending) {
            scrollPending = false;
            scrollToAnchor();
        }
    }

    public final CardModel createBrowseAllCard() {
        String title = getString(R.string.media_browse_all);
        Intrinsics.checkNotNullExpressionValue(title, "getString(...)");
        // The mode label goes in the badge position of the card, with PLAYLIST art and
        // ActivityAction variant 16 as the click.
        String entryId = getString(seriesMode ? R.string.media_row_all_series : R.string.media_row_all_movies);
        ArtKind artKind = ArtKind.PLAYLIST;
        ActivityAction action = new ActivityAction(this, 16);
        return new CardModel(title, null, null, entryId, artKind, action, null, null, 192);
    }

    public final RailModel buildRail(String id, TrendPeriod period, TrendResult trend, int maxRows, Function1 title) {
        TrendPeriod daily = TrendPeriod.DAILY;
        TrendSnapshot snapshot = trend.snapshot;
        String noEmptyText = null;
        int titleRes;
        // Daily rails always use one title; other periods pick a title from the snapshot source
        // and from whether the period is WEEKLY.
        if (period == daily) {
            titleRes = R.string.media_ranking_daily;
        } else {
            TrendSource source;
            if (snapshot != null) {
                source = snapshot.source;
            } else {
                source = null;
            }
            int mapped;
            if (source == null) {
                mapped = -1;
            } else {
                // A null snapshot or source gives -1, which falls through to the default pair of
                // titles.
                switch (source) { case WATCH_HISTORY: mapped = 1; break; default: mapped = 0; }
            }
            TrendPeriod weekly = TrendPeriod.WEEKLY;
            // A source mapped to 2 gives media_row_rated_weekly for WEEKLY and media_row_rated for
            // any other period; a mapping of 1 selects media_row_watched_weekly or media_row_watched.
            titleRes = mapped != 1 ? mapped != 2 ? period == weekly ? R.string.media_row_popular_weekly : R.string.media_row_popular
                    : period == weekly ? R.string.media_row_rated_weekly : R.string.media_row_rated
                    : period == weekly ? R.string.media_row_watched_weekly : R.string.media_row_watched;
        }
        TrendStatus status = trend.status;
        String subtitle;
        // With no snapshot there is no subtitle. Otherwise the span is a week count for aggregated
        // weekly snapshots or the snapshot's own label, and STALE_FALLBACK selects a different
        // subtitle format.
        if (snapshot != null) {
            SnapshotMode aggregated = SnapshotMode.AGGREGATED_WEEKLY_SNAPSHOTS;
            String span;
            if (snapshot.mode == aggregated) {
                span = getString(R.string.media_ranking_meta_weeks, Integer.valueOf(snapshot.weekCount));
            } else {
                span = snapshot.periodLabel;
            }
            Intrinsics.checkNotNull(span);
            DateFormat dateTimeInstance = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, currentLocale());
            long capturedAt = snapshot.capturedAt;
            String capturedText = dateTimeInstance.format(new Date(capturedAt));
            Intrinsics.checkNotNullExpressionValue(capturedText, "format(...)");
            subtitle = getString(status == TrendStatus.STALE_FALLBACK ? R.string.media_ranking_meta_stale : R.string.media_ranking_meta,
                    snapshot.provider, span, capturedText);
        } else {
            subtitle = null;
        }
        // Only the entries take returns for maxRows become cards.
        Iterable topEntries = (Iterable) CollectionsKt.take((Iterable) trend.entries, maxRows);
        int size = ((List) topEntries).size();
        ArrayList items = new ArrayList<>(size);
        Iterator iterator = topEntries.iterator();
        while (iterator.hasNext()) {
            String[] parts = new String[2];
            RankedItem ranked = (RankedItem) iterator.next();
            // Each ranked item is first turned into a card by the caller's mapper, then its meta
            // is rebuilt from the rank and the mapped card's subtitle; rank 3 gives the parts "#3"
            // and that subtitle.
            CardModel card = (CardModel) title.invoke(ranked.item);
            parts[0] = "#" + ranked.rank;
            parts[1] = card.subtitle;
            String meta = CollectionsKt.joinToString(ArraysKt.filterNotNull(parts), " \u00b7 ", "", "", -1, "...", null);
            String cardTitle = card.title;
            Intrinsics.checkNotNullParameter(cardTitle, "title");
            ArtKind artKind = card.artKind;
            Intrinsics.checkNotNullParameter(artKind, "artKind");
            Function1 onClick = card.onClick;
            Intrinsics.checkNotNullParameter(onClick, "onClick");
            String key = card.key;
            MediaItem item = card.item;
            String art = card.art;
            String badge = card.badge;
            // Title, art, badge, art kind, click, key and item are carried over from the mapped
            // card; only the meta changes.
            items.add(new CardModel(cardTitle, art, meta, badge, artKind, onClick, key, item));
        }
        // When cards exist, emptyText is null; when none exist, the status picks the message, with
        // media_ranking_empty for any status not named.
        String emptyText = items.isEmpty()
                ? status == TrendStatus.NO_COUNTRY ? getString(R.string.media_ranking_no_country)
                : status == TrendStatus.NO_PROVIDER ? getString(R.string.media_ranking_no_source)
                : status == TrendStatus.NO_MONTHLY_COVERAGE ? getString(R.string.media_ranking_monthly_gap)
                : status == TrendStatus.UNAVAILABLE ? getString(R.string.media_ranking_unavailable)
                : getString(R.string.media_ranking_empty) : noEmptyText;
        String railTitle = getString(titleRes);
        Intrinsics.checkNotNullExpressionValue(railTitle, "getString(...)");
        return new RailModel(id, railTitle, subtitle, emptyText, items);
    }

    public final RailModel buildRecentRail(RecentResult recent, Function1 title) {
        // Maps each recent item to a card, in order.
        Iterable source = (Iterable) recent.items;
        int size = recent.items.size();
        ArrayList items = new ArrayList<>(size);
        for (Object item : source) {
            items.add(title.invoke(item));
        }
        String emptyText;
        // The empty message shows the date of the latest addition, or today's date when lastAdded
        // is null, formatted by formatDate in MEDIUM style.
        if (items.isEmpty()) {
            Number lastAdded = recent.lastAdded;
            emptyText = getString(R.string.media_added_none_since,
                    lastAdded != null ? formatDate(lastAdded.longValue()) : formatDate(System.currentTimeMillis()));
        } else {
            emptyText = null;
        }
        String railTitle = getString(R.string.media_row_recent);
        Intrinsics.checkNotNullExpressionValue(railTitle, "getString(...)");
        return new RailModel("recent_added", railTitle, null, emptyText, items);
    }

    public final List buildProviderRails(List items, Function1 metadata, Function1 providerName, int maxRows, Function1 title) {
        // Every rail built here goes through addRailIfNew with one shared keys set, so a later
        // rail that repeats an earlier one's leading items is skipped.
        List rails = new ArrayList<>();
        String providerSubtitle = getString(R.string.media_provider_note);
        Intrinsics.checkNotNullExpressionValue(providerSubtitle, "getString(...)");
        LinkedHashSet keys = new LinkedHashSet<>();
        String ratingTitle = getString(R.string.media_provider_rating);
        Intrinsics.checkNotNullExpressionValue(ratingTitle, "getString(...)");
        // The three fixed rails apply ProviderPredicate variants 0, 1 and 2 to the same items; the
        // provider subtitle is shared by every rail here.
        addRailIfNew(maxRows, keys, rails, providerSubtitle, title, "provider_rating", ratingTitle,
                ScoreRank.rank(items, new ProviderPredicate(metadata, 0)));
        String viewsTitle = getString(R.string.media_provider_views);
        Intrinsics.checkNotNullExpressionValue(viewsTitle, "getString(...)");
        addRailIfNew(maxRows, keys, rails, providerSubtitle, title, "provider_views", viewsTitle,
                ScoreRank.rank(items, new ProviderPredicate(metadata, 1)));
        String originalTitle = getString(R.string.media_provider_spanish);
        Intrinsics.checkNotNullExpressionValue(originalTitle, "getString(...)");
        addRailIfNew(maxRows, keys, rails, providerSubtitle, title, "spanish_original", originalTitle,
                ScoreRank.rank(items, new ProviderPredicate(metadata, 2)));
        Sequence sequence = CollectionsKt.asSequence((Iterable) items);
        ProviderPredicate languageFilter = new ProviderPredicate(metadata, 3);
        // Language rails consider only items that pass ProviderPredicate variant 3.
        Sequence filtered = SequencesKt.filter(sequence, (Function1) languageFilter);
        LinkedHashMap out = new LinkedHashMap<>();
        Iterator iterator = filtered.iterator();
        // Group items by original language, then spoken language, then the fallback.
        while (iterator.hasNext()) {
            Object item = iterator.next();
            MediaMetadata itemMetadata = (MediaMetadata) metadata.invoke(item);
            String language;
            if (itemMetadata != null) {
                language = itemMetadata.originalLanguage;
                if (language == null) {
                    language = itemMetadata.language;
                }
                if (language == null) {
                    language = (String) providerName.invoke(item);
                }
            } else {
                language = (String) providerName.invoke(item);
            }
            // LinkedHashMap keeps the groups in first-seen order before sorting; items whose
            // languages and provider name are all null go into a null-key group.
            Object group = out.get(language);
            if (group == null) {
                group = new ArrayList<>();
                out.put(language, group);
            }
            ((List) group).add(item);
        }
        Locale currentLocale = currentLocale();
        Iterable groups = out.entrySet();
        ArrayList keyedGroups = new ArrayList<>();
        for (Object group : groups) {
            // The null-key group is dropped, so Locale.forLanguageTag never receives null.
            if (((Map.Entry) group).getKey() != null) {
                keyedGroups.add(group);
            }
        }
        EntryKeySelector selector = new EntryKeySelector(8);
        EntryComparator comparator = new EntryComparator(selector, 7);
        // Groups are sorted by the EntryComparator chain built on EntryKeySelector 8, and the
        // result passes through take with 5 before any rail is made.
        for (Map.Entry entry : (List<Map.Entry>) CollectionsKt.take(
                (Iterable) CollectionsKt.sortedWith(keyedGroups, new EntryComparator(comparator, 6)), 5)) {
            String languageTag = (String) entry.getKey();
            List groupItems = (List) entry.getValue();
            if (languageTag == null) {
                throw new IllegalArgumentException("Required value was null.");
            }
            // The display name uses the screen locale: tag "fr" shown in an English locale gives
            // "French", and the rail id becomes "provider_rating_fr".
            String label = Locale.forLanguageTag(languageTag).getDisplayLanguage(currentLocale);
            String rid = "provider_rating_".concat(languageTag);
            String languageTitle = getString(R.string.media_provider_rating_language, label);
            Intrinsics.checkNotNullExpressionValue(languageTitle, "getString(...)");
            // Within a group, only items passing ProviderPredicate variant 4 are offered to the
            // rail.
            addRailIfNew(maxRows, keys, rails, providerSubtitle, title, rid, languageTitle,
                    ScoreRank.rank(groupItems, new ProviderPredicate(metadata, 4)));
        }
        return java.util.Collections.unmodifiableList(rails);
    }

    public final RailModel buildContinueRail(List movies, List series, List episodes) {
        PlaylistConfig session = DataHolder.playlist;
        if (session != null) {
            // History is read fresh from WatchHistoryStore on each call, keyed by session and
            // scope, on whichever thread calls this.
            Iterable history = (Iterable) new WatchHistoryStore(this).load(WatchHistoryStore.keyFor(session, DataHolder.scope));
            ArrayList sourceEntries = new ArrayList<>();
            for (Object entry : history) {
                // Only entries matching the mode are kept: episodes in series mode, others in
                // movie mode. If none remain, no continue rail is returned.
                if (((WatchEntry) entry).isEpisode() == seriesMode) {
                    sourceEntries.add(entry);
                }
            }
            if (!sourceEntries.isEmpty()) {
                // Entries without art get it looked up from the catalog lists.
                ArrayList rawEntries = new ArrayList<>();
                // rawEntries keeps entries whose art is null or which is blank; only
                // their urls and series ids are searched for below.
                for (Object entry : sourceEntries) {
                    String art = ((WatchEntry) entry).art;
                    if (art != null && !StringsKt.isBlank(art)) {
                        continue;
                    }
                    rawEntries.add(entry);
                }
                HashSet vodProviders = new HashSet<>();
                for (WatchEntry entry : (ArrayList<WatchEntry>) rawEntries) {
                    vodProviders.add(entry.url);
                }
                HashSet seriesProviders = new HashSet<>();
                for (WatchEntry entry : (ArrayList<WatchEntry>) rawEntries) {
                    String seriesId = entry.seriesId;
                    if (seriesId != null) {
                        seriesProviders.add(seriesId);
                    }
                }
                HashMap artByUrl = new HashMap<>();
                if (!vodProviders.isEmpty()) {
                    // Scans episodes in series mode and movies otherwise, removing each found url
                    // from the wanted set, and stops as soon as every url has been found.
                    for (Iterator iterator = (seriesMode ? episodes : movies).iterator(); iterator.hasNext();) {
                        MediaItem item = (MediaItem) iterator.next();
                        // Returns null mid-scan when the thread is interrupted, as after
                        // shutdownNow in onDestroy.
                        if (Thread.currentThread().isInterrupted()) {
                            return null;
                        }
                        String art = item.art;
                        if (art != null) {
                            if (StringsKt.isBlank(art)) {
                                art = null;
                            }
                            if (art == null) {
                                continue;
                            }
                            String url = item.url;
                            // remove returns true only the first time a url is matched, so the
                            // first catalog item with usable art wins when a url appears twice.
                            if (vodProviders.remove(url)) {
                                artByUrl.put(url, art);
                            }
                            if (vodProviders.isEmpty()) {
                                break;
                            }
                        }
                    }
                }
                Map seriesTitles;
                if (seriesProviders.isEmpty()) {
                    seriesTitles = java.util.Collections.emptyMap();
                } else {
                    // Covers are collected for series that pass a MembershipPredicate over the
                    // wanted ids; a matching series with a null cover throws
                    // IllegalStateException.
                    Sequence sequence = CollectionsKt.asSequence((Iterable) series);
                    MembershipPredicate predicate = new MembershipPredicate(seriesProviders, 9);
                    Sequence filtered = SequencesKt.filter(sequence, predicate);
                    seriesTitles = new LinkedHashMap<>();
                    Iterator iterator = filtered.iterator();
                    while (iterator.hasNext()) {
                        SeriesItem seriesItem = (SeriesItem) iterator.next();
                        String seriesId = seriesItem.id;
                        String cover = seriesItem.cover;
                        if (cover == null) {
                            throw new IllegalStateException("Required value was null.");
                        }
                        seriesTitles.put(seriesId, cover);
                    }
                }
                int size = sourceEntries.size();
                ArrayList items = new ArrayList<>(size);
                for (WatchEntry entry : (ArrayList<WatchEntry>) sourceEntries) {
                    String entryTitle = entry.title;
                    String art = entry.art;
                    // Art is looked up in this order: the entry's own art if not null, then the
                    // series cover by seriesId, then catalog art by url. An episode with no art
                    // and seriesId 7 takes series 7's cover before any url match.
                    if (art == null) {
                        art = (String) seriesTitles.get(entry.seriesId);
                        if (art == null) {
                            art = (String) artByUrl.get(entry.url);
                        }
                    }
                    String subtitle = getString(R.string.media_resume);
                    // All continue cards share one subtitle string and carry their entry through
                    // ItemClick variant 8.
                    ArtKind artKind = seriesMode ? ArtKind.EPISODE : ArtKind.POSTER;
                    ItemClick click = new ItemClick(this, 8, entry);
                    items.add(new CardModel(entryTitle, art, subtitle, null, artKind, click, null, null, 192));
                }
                String railTitle = getString(R.string.media_row_continue);
                Intrinsics.checkNotNullExpressionValue(railTitle, "getString(...)");
                // The rail uses key "continue" with no subtitle and no empty text; it is built
                // only when at least one entry matched.
                return new RailModel("continue", railTitle, null, null, items);
            }
        }
        return null;
    }

    public final Locale currentLocale() {
        // Takes the first locale from the configuration's list and falls back to the JVM default
        // when that is null.
        Locale locale = ConfigurationCompat.getLocales(getResources().getConfiguration()).get(0);
        if (locale == null) {
            locale = Locale.getDefault();
            Intrinsics.checkNotNullExpressionValue(locale, "getDefault(...)");
        }
        return locale;
    }

    public final CardModel createEpisodeCard(MediaItem episode, String season) {
        // Built the same way as createSeriesCard, but with the season label first, EPISODE art,
        // the episode as the card item and MediaCardClick variant 1.
        String metadata = CollectionsKt.joinToString(ArraysKt.filterNotNull(new String[]{season, CardMeta.line(episode.metadata, this, detailLevel.ratingStyle)}),
                " \u00b7 ", "", "", -1, "...", null);
        int length = metadata.length();
        String badge = null;
        String metaText = length == 0 ? null : metadata;
        if (detailLevel.showRatings) {
            MediaMetadata episodeMetadata = episode.metadata;
            if (episodeMetadata != null) {
                badge = episodeMetadata.ratingLabel;
            }
        }
        ArtKind artKind = ArtKind.EPISODE;
        MediaCardClick click = new MediaCardClick(this, episode, 1);
        String art = episode.art;
        String title = episode.title;
        return new CardModel(title, art, metaText, badge, artKind, click, null, episode, 64);
    }

    // Rethrows checked failures from close() without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so a checked throwable escapes
        // without a throws clause; the return type only lets callers write throw.
        throw (T) thrown;
    }
}
