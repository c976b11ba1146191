/*
 * Runs the programme-guide screen: it builds a toolbar and time header around a RecyclerView of
 * channel rows, picks a channel group, and loads guide data for a time window that moves in
 * half-hour steps. Loading goes through a chain: reload checks the shared programmeCache and
 * otherwise tries the saved source, then the preferred URL, then the playlist's own source. Each
 * step ends in onSourceLoaded, which applies the data, caches it and may prefetch more candidate
 * URLs. The fields loadingJob, prefetchJob, loadedKeys, guideData and windowStart are shared
 * across all of these steps. cancelPendingWork must run before a new group or a stop, and onStart
 * reloads whatever onStop interrupted.
 */
package com.torverix.popplayer

import android.content.res.Configuration
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.lifecycle.Lifecycle
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ArchiveLinks
import app.ArchivePlayListener
import app.CacheCleaner
import app.ChannelActions
import app.ChannelGroupCallback
import app.ChannelIndex
import app.ChannelSorter
import app.Digests
import app.EpgCandidate
import app.EpgLoader
import app.EpgSourceInfo
import app.GroupKeyListener
import app.GroupSelectedCallback
import app.GuideCacheEntry
import app.GuideClickListener
import app.GuideData
import app.GuideGroup
import app.GuideInitializer
import app.GuideLruCache
import app.GuideOption
import app.GuideRowsAdapter
import app.GuideScrollListener
import app.GuideSearchTask
import app.GuideSettings
import app.ItemClickListener
import app.PrefetchResultCallback
import app.PrefetchRunnable
import app.PreviewKeyListener
import app.PreviewPlayer
import app.Programme
import app.ProgrammeCellView
import app.RefreshRunnable
import app.ReminderListener
import app.SourceChainCallback
import app.SourceResultCallback
import app.StaticInitializer
import app.UiCallback
import app.WatchLiveListener
import androidx.appcompat.app.AlertDialog
import core.BaseActivity
import okhttp3.Call
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import util.ChannelKeys
import util.Dialogs

class GuideActivity : BaseActivity() {
    companion object {
        /**
         * Lives in the companion, so cached guide data outlives a single activity instance; reload
         * reads it under cacheKey and applySource writes to it.
         */
        val programmeCache = GuideLruCache(15000, 1)

        /**
         * Fixed-width params with wrap-content height; dp is scaled by density and truncated, so
         * 34 dp at density 2.0 gives 68 px.
         */
        fun layoutParamsDp(activity: GuideActivity, dp: Int): android.widget.LinearLayout.LayoutParams {
            val px = (dp * activity.resources.displayMetrics.density).toInt()
            return android.widget.LinearLayout.LayoutParams(px, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        /**
         * Adds one label to a time header; updateView uses it for the channel-column caption and
         * the four half-hour labels.
         */
        fun addTimeCell(
            parent: LinearLayout,
            activity: GuideActivity,
            label: String,
            params: android.widget.LinearLayout.LayoutParams,
        ) {
            val cell = android.widget.TextView(activity)
            cell.text = label
            cell.textSize = 13f
            cell.setTextColor(0xFFDDDDDD.toInt())
            cell.setPaddingRelative(activity.dpToPx(8), activity.dpToPx(4), 0, activity.dpToPx(4))
            parent.addView(cell, params)
        }

        /**
         * Last link of the source chain. A null URL, or any exception while building the request
         * (runCatching swallows it), goes straight to onSourceLoaded with the data gathered so
         * far. Otherwise the load result reaches SourceResultCallback.
         */
        fun loadPlaylistSource(playlist: String?, activity: GuideActivity, k: GuideData?) {
            val source = playlist?.let {
                runCatching {
                    ApiClient.newCall(ApiClient.request(it))
                }.getOrNull()
            }
            if (source == null) activity.onSourceLoaded(k)
            else activity.loadAsync(source, SourceResultCallback(activity, 3, k))
        }

        /**
         * Scans programme cells from child 1 onward, because child 0 is the channel header group
         * used as the fallback below. It picks the cell whose half-open range start..end contains
         * startMillis: with startMillis 10:30, a 10:00–10:30 cell is skipped and a 10:30–11:00
         * cell matches. Returns true only if some view accepted focus.
         */
        fun focusProgrammeAt(row: android.widget.LinearLayout, startMillis: Long?): Boolean {
            if (startMillis != null) for (index in 1 until row.childCount) {
                val cell = row.getChildAt(index) as? ProgrammeCellView ?: continue
                val slot = cell.programme
                if (startMillis in slot.start until slot.end && cell.requestFocus())
                    return true
            }
            return (row.getChildAt(0) as? ViewGroup)?.getChildAt(0)?.requestFocus() == true
        }

        /**
         * Gives up if a prefetch is already posted, prefetch is disabled, a load or prefetch is in
         * flight, or six URLs were already tried. Storing the runnable lets cancelPendingWork
         * remove it and stops a second one being posted.
         */
        fun schedulePrefetch(activity: GuideActivity) {
            if (activity.pendingPrefetch != null || !activity.settings.prefetchEnabled() ||
                activity.loadingJob != null || activity.prefetchJob != null || activity.loadedKeys.size >= 6
            ) return
            PrefetchRunnable(activity, activity.channels, activity.windowStart, 0).also {
                // Posted on rows with a 200 ms delay, so it runs later on the main thread.
                activity.rows.postDelayed(it, 200L)
                activity.pendingPrefetch = it
            }
        }

        /**
         * Hides the group panel when the user moves to another group, or when the current group has
         * channels to show. Choosing the same group again scrolls back to its selected row and
         * adds the leading offset: with offset 1 and selectedRowIndex 3 it scrolls to position 4,
         * and with -1 it scrolls to the first channel.
         */
        fun applyGroupSelection(event: GuideGroup, activity: GuideActivity) {
            if (event.id != activity.selectedGroup || activity.channels.isNotEmpty())
                activity.findViewById<android.view.View>(R.id.guideGroupPanel).visibility = android.view.View.GONE
            if (event.id != activity.selectedGroup)
                activity.selectGroup(event, focusTime = true)
            else activity.scrollToRow(
                activity.getFirstRowOffset() + if (activity.selectedRowIndex < 0) 0 else activity.selectedRowIndex,
                null,
            )
        }
    }

    /**
     * Set by updateClockFormat during onCreate, before formatTime can run.
     */
    lateinit var clockFormat: DateFormat
    var playerController: PreviewPlayer? = null
    /**
     * Channel focused on television; onResume restarts its preview and onSaveInstanceState stores
     * its id.
     */
    var selectedChannel: Channel? = null
    /**
     * Programme cell that has focus; null makes updateNowPlaying fall back to whatever is airing
     * now.
     */
    var selectedSlot: Programme? = null
    var timeHeaderLayout: LinearLayout? = null
    lateinit var rows: RecyclerView
    lateinit var status: TextView
    lateinit var loading: ProgressBar
    lateinit var retry: Button
    /**
     * Set in onStop when a group is selected, and consumed once in onStart.
     */
    var reloadOnStart = false
    lateinit var timeLabel: TextView
    var dataHold: AutoCloseable? = null
    /**
     * Pending prefetch posted on rows; non-null blocks another schedulePrefetch.
     */
    var pendingPrefetch: PrefetchRunnable? = null
    lateinit var earlier: Button
    lateinit var later: Button
    lateinit var groupButton: Button
    lateinit var searchButton: Button
    /**
     * Running search on executor; both search and reload cancel it.
     */
    var searchTask: Future<*>? = null
    var selectionTask: Future<*>? = null
    var lastFocusDate: Long? = null
    /**
     * Start time to focus inside the row at focusIndex once that row is bound.
     */
    var focusDate: Long? = null
    var pendingQuery: String? = null
    var progress: AlertDialog? = null
    var guideData: GuideData? = null
    /**
     * Non-null while the main source chain is loading; loadAsync sets it, and it blocks
     * prefetching.
     */
    var loadingJob: Call? = null
    var prefetchJob: Call? = null
    /**
     * Prefetch candidates, computed once per reload and cleared by reload.
     */
    var candidates: ArrayList<EpgCandidate>? = null
    var sourceInfo: EpgSourceInfo? = null
    var prefetchIndex = 0
    /**
     * Key of the latest reload; applySource stores its entry under this key.
     */
    var cacheKey: String? = null
    var xtreamLoad: Call? = null
    /**
     * Single thread, so searches run one at a time; onDestroy shuts it down.
     */
    val executor = Executors.newSingleThreadExecutor()
    /**
     * Adapter position whose row should take focus after binding; -1 means none is pending.
     */
    var focusIndex = -1
    var channels: List<Channel> = emptyList()
    /**
     * Source URLs already tried. add returns false for a duplicate, so prefetchNextSource picks the
     * first URL not yet tried, and the size cap of 6 limits the attempts.
     */
    val loadedKeys = mutableSetOf<String>()
    /**
     * String resources naming which source produced the data; they are saved in and restored from
     * cache entries.
     */
    @StringRes var titleResId = R.string.guide_source_default
    @StringRes var statusResId = R.string.guide_source_default
    val countryHintProvider = lazy(GuideInitializer(this, 0))
    /**
     * Time zone handed to ArchiveLinks.catchupUrl; starts as UTC.
     */
    var archiveZone: TimeZone = TimeZone.getTimeZone("UTC")
    val localeProvider = lazy { Locale.getDefault() }
    val clockFormatProvider = lazy {
        DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())
    }
    val dayFormatProvider = lazy {
        DateFormat.getDateInstance(DateFormat.SHORT)
    }
    val createdAt = System.currentTimeMillis()

    // Start of the half-hour slot the activity was opened in
    val initialWindowStart = createdAt - createdAt % 1_800_000L
    var windowStart = initialWindowStart
    val archiveStartProvider = lazy(GuideInitializer(this, 6))
    /**
     * Latest allowed windowStart: 36 hours (129,600,000 ms) after the opening slot.
     */
    val windowEnd = initialWindowStart + 129_600_000L
    val prefsProvider = lazy {
        getSharedPreferences(packageName, 0)
    }
    val playlistKeyProvider = lazy(StaticInitializer(6))
    val settingsProvider = lazy(GuideInitializer(this, 8))
    val hintKeyProvider = lazy(StaticInitializer(7))
    var hintShown = false
    val optionValues = LinkedHashMap<GuideOption, Int>()
    /**
     * The smaller of the provider's bound and the opening slot minus the larger of one window and
     * historyHours hours, since historyHours * 2 * 30 min equals historyHours hours. On television
     * with 24 history hours, that is 24 hours back.
     */
    val earliestStart: Long
        get() = minOf(
            (archiveStartProvider.value as Number).toLong(),
            initialWindowStart - maxOf(windowDuration, settings.historyHours() * 2 * 1_800_000L),
        )
    val playlistKey: String get() = playlistKeyProvider.value as String
    val settings: GuideSettings get() = settingsProvider.value as GuideSettings
    val groupButtons = HashMap<String?, Button>()
    var selectedGroup: String? = null
    var selectedRowIndex = -1
    /**
     * On a split, non-television layout the width is 28% of the screen width in dp, clamped to
     * 148..272: 900 dp gives 252, and 1200 dp gives 336, clamped to 272. Otherwise the width comes
     * from the stored preference. Either way it is scaled to px.
     */
    val columnWidthPx: Int get() {
        val dp = if (isSplitLayout() && !isTelevision()) {
            (resources.configuration.screenWidthDp * 0.28f).toInt()
                .coerceIn(148, 272)
        } else getPreferenceInt(GuideOption.COLUMN_WIDTH)
        return (dp * resources.displayMetrics.density).toInt()
    }
    /**
     * Run on television in onResume and removed in onPause.
     */
    val refreshCallback: RefreshRunnable = RefreshRunnable(this, 2)
    val wideLayoutProvider = lazy {
        resources.configuration.screenWidthDp >= 840
    }
    val cacheCleanerProvider = lazy(GuideInitializer(this, 1))
    /**
     * Four half-hour slots (2 h) on television, which matches the four header cells, and eight (4
     * h) elsewhere.
     */
    val windowDuration: Long get() = (if (isTelevision()) 4L else 8L) * 1_800_000L
    val groupsProvider = lazy(GuideInitializer(this, 2))

    @Suppress("UNCHECKED_CAST")
    val groups: List<GuideGroup> get() = groupsProvider.value as List<GuideGroup>

    /**
     * Decided by the uiMode type bits rather than screen size.
     */
    fun isTelevision(): Boolean =
        resources.configuration.uiMode.and(Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION

    fun isSplitLayout(): Boolean = wideLayoutProvider.value

    /**
     * dataHold is taken before the checkReady early return, so onDestroy closes it even when
     * no layout was set.
     */
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        dataHold = DataHolder.acquire()
        if (!checkReady()) return
        setContentView(if (isTelevision()) R.layout.activity_guide_tv else R.layout.activity_guide)
        // A restored window is clamped to this instance's bounds, because those bounds derive from
        // the new createdAt.
        windowStart = if (savedInstanceState != null) {
            savedInstanceState.getLong("guide_window", windowStart).coerceIn(earliestStart, windowEnd)
        } else windowStart
        hintShown = prefsProvider.value.getBoolean(hintKeyProvider.value as String, false)
        // Reads each guide option stored for this profile and keeps it only when it is in the
        // allowed list. Otherwise getPreferenceInt falls back to the default, which is 180 for the
        // television column width.
        GuideOption.entries.forEach { preferenceKey ->
            prefsProvider.value.getInt(
                getPrefKey(preferenceKey),
                if (isTelevision() && preferenceKey == GuideOption.COLUMN_WIDTH) {
                    180
                } else preferenceKey.defaultValue,
            ).takeIf { it in getAllowedValues(preferenceKey) }?.let {
                optionValues[preferenceKey] = it
            }
        }
        updateClockFormat()
        // A search query from the intent is taken only on a fresh start; applySource runs it once
        // the data is ready.
        if (savedInstanceState == null) pendingQuery = intent.getStringExtra("catalog_search_query")

        val title = findViewById<TextView>(R.id.guideTitle)
        title?.setText(R.string.guide_title)
        rows = findViewById(R.id.guideRows)
        status = findViewById(R.id.guideStatus)
        loading = findViewById(R.id.guideProgress)
        retry = findViewById(R.id.guideRetry)
        if (isTelevision()) retry.setText(R.string.guide_retry)
        retry.setOnClickListener(GuideClickListener(this, 1))
        rows.layoutManager = LinearLayoutManager(this)
        rows.addOnScrollListener(GuideScrollListener(this))

        // The toolbar goes into rows' parent just before rows, so that parent must be a
        // LinearLayout.
        val toolbarParent = rows.parent as android.widget.LinearLayout
        val toolbar = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
        }
        groupButton = Button(this).apply {
            setText(R.string.guide_groups)
            setOnClickListener(GuideClickListener(this@GuideActivity, 2))
        }
        earlier = Button(this).apply {
            text = "‹"
            contentDescription = getString(R.string.guide_earlier)
            setOnClickListener(GuideClickListener(this@GuideActivity, 3))
        }
        later = Button(this).apply {
            text = "›"
            contentDescription = getString(R.string.guide_later)
            setOnClickListener(GuideClickListener(this@GuideActivity, 4))
        }
        timeLabel = TextView(this).apply {
            gravity = android.view.Gravity.CENTER
            setTextColor(getColor(R.color.guide_secondary_text))
        }
        searchButton = Button(this).apply {
            text = getString(R.string.guide_search)
            isEnabled = false
            setOnClickListener(GuideClickListener(this@GuideActivity, 5))
        }
        val recordingsButton = Button(this).apply {
            text = "⋯"
            contentDescription = getString(R.string.guide_more_options)
            setOnClickListener(GuideClickListener(this@GuideActivity, 6))
        }
        // Below 480 dp the buttons lose minimum widths and horizontal padding so all five fit on
        // one line.
        val compactToolbar = resources.configuration.screenWidthDp < 480
        if (compactToolbar) for (toolbarButton in listOf(groupButton, earlier, searchButton, recordingsButton, later)) {
            toolbarButton.minimumWidth = 0
            toolbarButton.minWidth = 0
            toolbarButton.setPadding(0, toolbarButton.paddingTop, 0, toolbarButton.paddingBottom)
        }
        if (compactToolbar) {
            groupButton.isAllCaps = false
            groupButton.maxLines = 1
            groupButton.ellipsize = android.text.TextUtils.TruncateAt.END
            groupButton.textSize = 11f
            // The label is copied to contentDescription before the text becomes a symbol; in the
            // other order, the description would be the symbol.
            searchButton.contentDescription = searchButton.text
            searchButton.text = "⌕"
            timeLabel.textSize = 11f
        }
        toolbar.addView(groupButton, if (compactToolbar) layoutParamsDp(this, 65) else android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT))
        toolbar.addView(
            earlier,
            if (isTelevision()) layoutParamsDp(this, 42) else if (compactToolbar) layoutParamsDp(this, 34) else android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT),
        )
        toolbar.addView(timeLabel, android.widget.LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        toolbar.addView(searchButton, if (compactToolbar) layoutParamsDp(this, 34) else android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT))
        toolbar.addView(recordingsButton, layoutParamsDp(this, if (compactToolbar) 34 else if (isTelevision()) 44 else 56))
        toolbar.addView(
            later,
            if (isTelevision()) layoutParamsDp(this, 42) else if (compactToolbar) layoutParamsDp(this, 34) else android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT),
        )
        toolbarParent.addView(toolbar, toolbarParent.indexOfChild(rows))

        // Television gets its own group-button action, an extra button, uniform compact styling, a
        // time header row, a preview player and a list of group buttons.
        if (isTelevision()) {
            groupButton.setOnClickListener(GuideClickListener(this, 7))
            groupButton.text = getString(R.string.guide_groups)
            groupButton.maxLines = 1
            groupButton.maxWidth = dpToPx(130)
            groupButton.ellipsize = android.text.TextUtils.TruncateAt.END

            val backToPosition = Button(this).apply {
                setText(R.string.guide_now)
                contentDescription = getString(R.string.guide_go_now)
                setOnClickListener(GuideClickListener(this@GuideActivity, 8))
            }
            toolbar.addView(backToPosition, layoutParamsDp(this, 68))

            for (button in listOf(groupButton, earlier, later, searchButton, recordingsButton, backToPosition)) {
                button.isAllCaps = false
                button.setSingleLine(true)
                button.minimumWidth = 0
                button.minWidth = 0
                button.minimumHeight = 0
                button.minHeight = 0
                button.setPadding(dpToPx(6), 0, dpToPx(6), 0)
                button.setTextColor(android.graphics.Color.WHITE)
                button.setBackgroundResource(R.drawable.guide_tv_button_bg)
                // The cast holds because every button in the list was added to the toolbar, a
                // LinearLayout, before this loop.
                val params = button.layoutParams as android.widget.LinearLayout.LayoutParams
                params.height = dpToPx(38)
                params.marginStart = dpToPx(4)
                button.layoutParams = params
            }
            toolbar.setPadding(0, dpToPx(6), 0, dpToPx(3))
            timeLabel.textSize = 14f

            // Inserted directly above rows and left empty; updateView fills it on every refresh.
            val timeHeader = android.widget.LinearLayout(this)
            toolbarParent.addView(
                timeHeader,
                toolbarParent.indexOfChild(rows),
            )
            timeHeaderLayout = timeHeader

            val playerPanel = findViewById<android.view.View>(R.id.guidePreviewPanel)
            val nowPlaying = findViewById<TextView>(R.id.guidePreviewHint)
            val player: PlayerView = findViewById(R.id.guidePreviewPlayer)
            playerController = PreviewPlayer(player, UiCallback(nowPlaying, 2))
            nowPlaying.setText(R.string.guide_preview_hint)
            playerPanel.setOnClickListener(GuideClickListener(this, 0))
            playerPanel.setOnKeyListener(PreviewKeyListener(this, 2))

            val groupList = findViewById<android.widget.LinearLayout>(R.id.guideGroupList)
            groups.forEachIndexed { index, event ->
                val item = Button(this).apply {
                    text = event.title
                    isAllCaps = false
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    setTextColor(android.graphics.Color.WHITE)
                    setBackgroundResource(R.drawable.guide_tv_button_bg)
                    setPaddingRelative(dpToPx(10), 0, dpToPx(8), 0)
                    maxLines = 1
                    ellipsize = android.text.TextUtils.TruncateAt.END
                    setOnClickListener(ItemClickListener(event, 0, this@GuideActivity))
                    setOnKeyListener(GroupKeyListener(index, groupList, event, this@GuideActivity))
                }
                // Indexed by group id so selectGroup can toggle isSelected and focusGroupButton
                // can find the current group.
                groupButtons[event.id] = item
                groupList.addView(
                    item,
                    android.widget.LinearLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        dpToPx(42),
                    ).apply { bottomMargin = dpToPx(3) },
                )
            }
        }
        // Split phone and tablet layouts get a caption header whose first column matches
        // columnWidthPx, so captions line up with the rows.
        if (isSplitLayout() && !isTelevision()) {
            val header = android.widget.LinearLayout(this).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                setPadding(0, (8 * resources.displayMetrics.density).toInt(), 0, 0)
            }
            val columnWidth = columnWidthPx
            header.addView(
                android.widget.TextView(this).apply {
                    setText(R.string.guide_col_channel)
                    setTextColor(getColor(R.color.guide_secondary_text))
                    textSize = 13f
                },
                android.widget.LinearLayout.LayoutParams(columnWidth, android.view.ViewGroup.LayoutParams.WRAP_CONTENT),
            )
            header.addView(
                android.widget.TextView(this).apply {
                    setText(R.string.guide_col_programmes)
                    setTextColor(getColor(R.color.guide_secondary_text))
                    textSize = 13f
                },
                android.widget.LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
            )
            toolbarParent.addView(header, toolbarParent.indexOfChild(rows))
        }
        // Saved state wins over intent extras for both the group and the channel. The channel
        // falls back from the initial channel to the programme channel.
        val state = savedInstanceState?.getString("guide_group")
            ?: intent.getStringExtra("guide_initial_group")
        val programmeChannelId = savedInstanceState?.getString("guide_selected_channel")
            ?: intent.getStringExtra("guide_initial_channel")
            ?: intent.getStringExtra("guide_programme_channel")
        // When only a channel is known, its group is found: a ChannelIndex looks it up by
        // normalized key, any other collection is scanned by id, and a channel with no group maps
        // to "".
        val groupId = if (state == null && programmeChannelId != null) {
            val channels = DataHolder.allLive
            val channel = if (channels !is ChannelIndex) channels.firstOrNull { it.id == programmeChannelId }
            else channels.lookup(ChannelKeys.normalize(programmeChannelId)).firstOrNull()
            channel?.let { it.categoryId.orEmpty() }
        } else null
        // Uses the requested group if it exists. The first group is used only when nothing was
        // requested. A requested id that is missing gives null, which shows a status message and
        // selects no group.
        val targetGroup = groups.firstOrNull { it.id == (state ?: groupId) }
            ?: groups.firstOrNull().takeIf { state == null && groupId == null }
        if (targetGroup == null) {
            loading.visibility = android.view.View.GONE
            status.setText(R.string.guide_no_channels)
            updateView()
        } else selectGroup(targetGroup, programmeChannelId, isTelevision() || isSplitLayout())

        // Only Xtream playlists with a server trigger this fetch; the result goes to UiCallback,
        // and onDestroy stops it through xtreamLoad.
        val xtream = DataHolder.playlist?.takeIf { it.type == "xtream" }
        xtream?.host?.let { base ->
            xtreamLoad = ApiClient.get(
                XtreamUrls.api(
                    base,
                    xtream.user.orEmpty(),
                    xtream.pass.orEmpty(),
                    null,
                    "",
                ),
                16_777_216L,
                UiCallback(this, 3),
            )
        }
    }

    override fun onResume() {
        super.onResume()
        selectedChannel?.let { playerController?.play(it) }
        // The check on rows covers an onCreate that returned before the views were bound.
        if (isTelevision() && ::rows.isInitialized) refreshCallback.run()
    }

    override fun onSaveInstanceState(outState: android.os.Bundle) {
        outState.putLong("guide_window", windowStart)
        outState.putString("guide_group", selectedGroup)
        outState.putString("guide_selected_channel", selectedChannel?.id)
        super.onSaveInstanceState(outState)
    }

    /**
     * Reloads what onStop cancelled, then scrolls to the row remembered there.
     */
    override fun onStart() {
        super.onStart()
        if (reloadOnStart) {
            reloadOnStart = false
            reload(false)
            if (isTelevision() && focusIndex != -1) rows.scrollToPosition(focusIndex)
        }
    }

    /**
     * Remembers the focused television row and marks a reload as needed only when a group is
     * selected. cancelPendingWork then drops loads and the adapter, so onStart must rebuild both.
     */
    override fun onStop() {
        if (isTelevision() && selectedRowIndex in channels.indices)
            focusIndex = selectedRowIndex
        reloadOnStart = selectedGroup != null
        cancelPendingWork()
        super.onStop()
    }

    /**
     * Stops both load jobs, the search, the progress dialog and any posted prefetch, and discards
     * the shown data. Setting the adapter to null makes the next updateView create a fresh one.
     * loadedKeys is left as is; reload clears it.
     */
    fun cancelPendingWork() {
        loadingJob?.cancel()
        loadingJob = null
        prefetchJob?.cancel()
        prefetchJob = null
        searchTask?.cancel(true)
        searchTask = null
        progress?.dismiss()
        progress = null
        if (::rows.isInitialized) {
            pendingPrefetch?.let(rows::removeCallbacks)
            rows.adapter = null
        }
        pendingPrefetch = null
        guideData = null
    }

    override fun onPause() {
        playerController?.stop(null)
        if (::rows.isInitialized) rows.removeCallbacks(refreshCallback)
        super.onPause()
    }

    /**
     * Stops cache cleaning first, then pending loads, the Xtream fetch and the group task, and
     * finally the executor and the DataHolder hold.
     */
    override fun onDestroy() {
        val cleaner = cacheCleanerProvider.value as CacheCleaner
        cleaner.cancelled = true
        cleaner.finish()
        cancelPendingWork()
        xtreamLoad?.cancel()
        selectionTask?.cancel(true)
        executor.shutdownNow()
        dataHold?.close()
        dataHold = null
        super.onDestroy()
    }

    /**
     * Resets all load state and returns early with a status message when the group has no
     * channels. The chain order is: saved source, then preferred URL, then playlist source. The
     * playlist URL (st) is kept only when it differs from both of the others, so the same URL is
     * never fetched twice.
     */
    fun reload(force: Boolean) {
        searchTask?.cancel(true)
        progress?.dismiss()
        progress = null
        loadingJob?.cancel()
        loadingJob = null
        prefetchJob?.cancel()
        prefetchJob = null
        loadedKeys.clear()
        candidates = null
        prefetchIndex = 0
        guideData = null
        searchButton.isEnabled = false
        retry.visibility = android.view.View.GONE
        if (channels.isEmpty()) {
            loading.visibility = android.view.View.GONE
            status.setText(R.string.guide_no_channels)
            updateView()
            return
        }
        val source = DataHolder.playlist ?: Prefs.loadPlaylist(this)
        val current = EpgLoader.savedSource(this, playlistKey, source, DataHolder.epgUrls)
        val next = EpgLoader.playlistSource(source, DataHolder.epgUrls)
        var preferred = EpgLoader.preferredUrl(this, playlistKey)
        val st = next?.url?.takeUnless {
            EpgLoader.sameSource(current?.url, it) || EpgLoader.sameSource(preferred, it)
        }
        // The key covers every input that changes what gets loaded for this group
        val key = Digests.hash(
            listOf<Any?>(
                playlistKey,
                selectedGroup,
                System.identityHashCode(DataHolder.allLive),
                current?.url,
                preferred,
                st,
                settings.prefetchEnabled(),
            ).joinToString("\n"),
        ).also { cacheKey = it }
        // force drops the cached entry so the sources are fetched again.
        if (force) programmeCache.remove(key)
        // A cached entry is used only if it has not expired and still spans the whole visible
        // window. Entries span earliestStart to windowEnd plus a window, so a clamped window
        // normally fits until the 30-minute expiry.
        programmeCache.get(key)?.let { cached ->
            if (SystemClock.elapsedRealtime() < cached.expiresAt &&
                windowStart >= cached.rangeStart &&
                windowStart + windowDuration <= cached.rangeEnd
            ) {
                loadedKeys.addAll(cached.loadedUrls)
                prefetchIndex = cached.prefetchIndex
                sourceInfo = cached.sourceInfo
                titleResId = cached.titleRes
                statusResId = cached.statusRes
                applySource(cached.data, false)
                return
            }
            // A stale or too-narrow entry is removed so it cannot be matched again.
            programmeCache.remove(key)
        }
        sourceInfo = current?.info
        // When the preferred URL equals the saved source, it is dropped so the chain does not
        // fetch it a second time.
        val inheritPreferred = preferred != null && EpgLoader.sameSource(current?.url, preferred)
        statusResId = when {
            inheritPreferred -> R.string.guide_source_same_as_saved
            preferred != null -> R.string.guide_source_preferred
            else -> R.string.guide_source_default
        }
        if (inheritPreferred) preferred = null
        // Building the request throws IllegalArgumentException for an unusable URL; call then
        // stays null and the chain moves on to the preferred URL.
        val call = if (current != null) {
            try {
                ApiClient.newCall(ApiClient.request(current.url))
            } catch (e: IllegalArgumentException) {
                null
            }
        } else null
        titleResId = when {
            call != null -> R.string.guide_source_active
            current != null -> R.string.guide_source_invalid
            else -> R.string.guide_source_default
        }
        if (call == null) loadSource(null, preferred, st)
        else loadAsync(call, SourceChainCallback(this, preferred, st, 0))
        // loadAsync sets loadingJob synchronously, so this refreshes the screen only when a
        // network load actually started.
        if (loadingJob != null) updateView()
    }

    /**
     * Second link of the chain: with no preferred URL it goes straight to the playlist source. An
     * unusable preferred URL also falls through, after updating statusResId. Otherwise the load
     * result is passed on with the playlist URL still pending.
     */
    fun loadSource(k: GuideData?, channel: String?, streamTitle: String?) {
        if (channel == null) {
            loadPlaylistSource(streamTitle, this, k)
            return
        }
        val call = try {
            val builder = ApiClient.http.newBuilder()
            builder.readTimeout(30L, TimeUnit.SECONDS)
            builder.build().newCall(ApiClient.request(channel))
        } catch (e: IllegalArgumentException) {
            statusResId = R.string.guide_source_invalid
            loadPlaylistSource(streamTitle, this, k)
            return
        }
        statusResId = R.string.guide_source_active
        loadAsync(call, SourceChainCallback(this, k, streamTitle, 2))
    }

    /**
     * Clears the focused slot, because it may lie outside the new window, then clamps to
     * earliestStart..windowEnd.
     */
    @JvmName("moveWindowStart") // the windowStart property's setter has the plain name
    fun setWindowStart(v: Long) {
        selectedSlot = null
        windowStart = v.coerceIn(earliestStart, windowEnd)
        updateView()
    }

    /**
     * Cache entries expire 30 minutes later on the elapsedRealtime clock, so wall-clock changes do
     * not affect them. They cover earliestStart to windowEnd plus one window and record the tried
     * URLs, prefetch index, source info and both status resources.
     */
    fun applySource(k: GuideData, storeInCache: Boolean) {
        guideData = k
        if (storeInCache) cacheKey?.let { key ->
            programmeCache.put(
                key,
                GuideCacheEntry(
                    k,
                    SystemClock.elapsedRealtime() + 1_800_000L,
                    earliestStart,
                    windowEnd + windowDuration,
                    loadedKeys.toSet(),
                    prefetchIndex,
                    sourceInfo, titleResId, statusResId, playlistKey, System.identityHashCode(DataHolder.allLive),
                ),
            )
        }
        searchButton.isEnabled = true
        // A pending intent query runs only once, against the first data applied.
        pendingQuery?.let { search(it, true) }
        pendingQuery = null
        loading.visibility = android.view.View.GONE
        status.text = getString(R.string.guide_loaded)
        updateView()
    }

    /**
     * Shows the group panel and focuses the current group's button, or the first button when none
     * is selected; returns false when no group buttons exist.
     */
    fun focusGroupButton(): Boolean {
        val selected = groupButtons[selectedGroup]
            ?: groupButtons.values.firstOrNull()
            ?: return false
        findViewById<android.view.View>(R.id.guideGroupPanel).visibility = android.view.View.VISIBLE
        return selected.requestFocus()
    }

    /**
     * Television only. Shows the focused slot or, failing that, the programme airing now on the
     * selected channel, plus a progress bar while it airs.
     */
    fun updateNowPlaying() {
        if (!isTelevision()) return
        val programme = selectedChannel
        val now = System.currentTimeMillis()
        val slot = selectedSlot ?: programme?.let { source ->
            guideData?.programmesFor(source)?.firstOrNull { it.end > now && it.start <= now }
        }
        findViewById<TextView>(R.id.guideNowTitle).text = slot?.title ?: programme?.name
        findViewById<TextView>(R.id.guideNowTime).text = slot?.let {
            "${formatTime(it.start)} – ${formatTime(it.end)} · ${programme?.name.orEmpty()}"
        }.orEmpty()
        val progress = findViewById<ProgressBar>(R.id.guideNowProgress)
        val active = slot != null && slot.end > now && slot.start <= now
        progress.visibility = if (active && getPreferenceInt(GuideOption.PROGRESS) != 0) android.view.View.VISIBLE else android.view.View.GONE
        if (active && slot != null) {
            // Percentage elapsed: a 10:00–11:00 slot at 10:15 gives 15 * 100 / 60 = 25. active
            // guarantees end > start, so the division is nonzero.
            progress.progress = ((now - slot.start) * 100 / (slot.end - slot.start)).toInt()
        }
        // With a channel but no slot, a fixed string is shown; the description appears only when
        // the settings allow descriptions.
        findViewById<TextView>(R.id.guideNowDescription).text = programme?.let {
            when {
                slot == null -> getString(R.string.guide_no_info)
                else -> slot.description.orEmpty().takeIf { settings.showDescriptions() }.orEmpty()
            }
        }.orEmpty()
    }

    /**
     * Rebuilds the time header from windowStart every time: the caption cell, then four labels 30
     * minutes apart.
     */
    fun updateView() {
        timeHeaderLayout?.let { header ->
            header.removeAllViews()
            addTimeCell(
                header,
                this,
                getString(R.string.guide_col_channel),
                android.widget.LinearLayout.LayoutParams(columnWidthPx, android.view.ViewGroup.LayoutParams.WRAP_CONTENT),
            )
            repeat(4) { index ->
                addTimeCell(
                    header,
                    this,
                    formatTime(index * 1_800_000L + windowStart),
                    android.widget.LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                )
            }
        }
        if (isTelevision()) {
            // On television the status stays visible while retry is shown or the group is empty.
            status.visibility = if (retry.visibility != android.view.View.VISIBLE && channels.isNotEmpty()) android.view.View.GONE
            else android.view.View.VISIBLE
            updateNowPlaying()
        }
        timeLabel.text = "${dayFormatProvider.value.format(Date(windowStart))} · ${formatTime(windowStart)} – ${formatTime(windowDuration + windowStart)}"
        earlier.isEnabled = windowStart > earliestStart
        // later stays enabled until windowStart reaches windowEnd.
        later.isEnabled = windowStart < windowEnd
        if (rows.adapter == null) rows.adapter = GuideRowsAdapter(this, 0)
        else {
            // On television, before refreshing, it records the focused row's position and the
            // focused cell's start (clamped to windowStart), so focus can be restored after
            // notifyDataSetChanged rebinds the rows. This is skipped while a restore is already
            // pending.
            val restoreRow = (rows.focusedChild as? android.widget.LinearLayout)
                .takeIf { isTelevision() && it != null && focusIndex == -1 }
            if (restoreRow != null) {
                focusIndex = rows.getChildAdapterPosition(restoreRow)
                val focusedSlot = (currentFocus as? ProgrammeCellView)?.programme
                focusDate = focusedSlot?.let { maxOf(it.start, windowStart) }
            }
            rows.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Jumps to the half-hour slot holding now. On television it also queues focus on the selected
     * row at the current time.
     */
    fun refreshWindow() {
        val now = System.currentTimeMillis()
        if (isTelevision() && selectedRowIndex >= 0 && selectedRowIndex < channels.size) {
            focusIndex = selectedRowIndex + getFirstRowOffset()
            focusDate = now
            rows.scrollToPosition(focusIndex)
        }
        setWindowStart(now - now % 1_800_000L)
    }

    /**
     * Ignores blank queries and runs before data exists. Each new search cancels the previous one.
     * The programme channel and start extras are used only for the intent-driven search; a missing
     * start defaults to Long.MIN_VALUE.
     */
    fun search(query: String, useProgrammeChannel: Boolean) {
        val source = guideData
        if (source == null || query.isBlank()) return
        val all = channels
        searchTask?.cancel(true)
        val programmeChannel = if (useProgrammeChannel) intent.getStringExtra("guide_programme_channel") else null
        searchTask = executor.submit(GuideSearchTask(
            programmeChannel,
            source,
            all,
            query,
            this,
            intent.getLongExtra("guide_programme_start", Long.MIN_VALUE),
        ))
    }

    /**
     * Clears all selection and focus state, moves the highlight to the new group's button, and
     * sorts and filters its channels. It then cancels work left from the old group. The follow-up
     * task runs once the preview has stopped, or at once when there is no player.
     */
    fun selectGroup(
        group: GuideGroup,
        requestedChannel: String? = null,
        focusTime: Boolean = isSplitLayout(),
    ) {
        selectionTask?.cancel(true)
        focusIndex = -1
        focusDate = null
        groupButtons[selectedGroup]?.isSelected = false
        selectedGroup = group.id
        groupButtons[group.id]?.isSelected = true
        selectedChannel = null
        selectedSlot = null
        selectedRowIndex = -1
        if (isTelevision()) {
            findViewById<TextView>(R.id.guidePreviewHint).apply {
                visibility = android.view.View.VISIBLE
                setText(R.string.guide_preview_hint)
            }
        }
        updateNowPlaying()
        groupButton.text = group.title
        val sorter = ChannelSorter(this, DataHolder.profileId)
        // Without any grouping, the empty group holds every channel that has no group
        val groupChannels = DataHolder.liveByCategory[group.id]
            ?: if (group.id.isEmpty() && DataHolder.liveByCategory.isEmpty() && DataHolder.liveCategories.isEmpty()) {
                DataHolder.allLive.filter { it.categoryId.isNullOrEmpty() }
            } else emptyList()
        channels = sorter.sort(group.id, sorter.filter(groupChannels, false))
        cancelPendingWork()
        val current = channels
        // Without a requested channel, focus starts on the first channel row, past any leading
        // offset.
        if (focusTime && requestedChannel == null && current.isNotEmpty()) focusIndex = getFirstRowOffset()
        val task = GroupSelectedCallback(this, current, requestedChannel, 2)
        val controller = playerController
        if (controller != null) controller.stop(task) else task.run()
    }

    /**
     * Builds a scrolling dialog with one full-width button per option, each wired with the dialog
     * and its action. The first option takes focus so D-pad users start inside the list.
     */
    fun showOptionPicker(titleRes: Int, options: ArrayList<Pair<String, () -> Unit>>) {
        val list = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
        }
        val scroll = android.widget.ScrollView(this).apply { addView(list) }
        val builder = AlertDialog.Builder(this)
        builder.setTitle(titleRes)
        val dialog = builder
            .setView(scroll)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        options.forEach { (label, action) ->
            list.addView(
                Button(this).apply {
                    text = label
                    isAllCaps = false
                    setOnClickListener(ItemClickListener(dialog, 1, action))
                },
                android.widget.LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                ),
            )
        }
        Dialogs.show(dialog)
        list.getChildAt(0)?.requestFocus()
    }

    /**
     * Hides the spinner and shows the message with retry. On television, updateView keeps the
     * status visible while retry is shown.
     */
    fun showError(message: String) {
        loading.visibility = android.view.View.GONE
        status.text = message
        retry.visibility = android.view.View.VISIBLE
        status.visibility = android.view.View.VISIBLE
    }

    /**
     * Duration is in whole minutes with a floor of 1, so a 30-second slot reads 1. A catch-up
     * action is added when a catch-up URL exists, a watch-live action when the slot is airing and
     * the channel is in the current list, and a reminder only for future slots with a valid EPG
     * id.
     */
    fun showProgrammeDetails(programme: Channel, slot: Programme) {
        val duration = ((slot.end - slot.start) / 60_000).coerceAtLeast(1L)
        val timeRange = "${formatTime(slot.start)} – ${formatTime(slot.end)}"
        val builder = AlertDialog.Builder(this).setTitle(slot.title)
        val message = buildString {
            append(programme.name)
            append('\n')
            append(timeRange)
            append(" · ")
            append(getString(R.string.guide_duration_min, duration))
            if (settings.showDescriptions()) slot.description?.let {
                append("\n\n")
                append(it)
            }
        }
        builder.setMessage(message)
        val details = builder.setNegativeButton(android.R.string.cancel, null)
        val stored = ArchiveLinks.catchupUrl(
            programme,
            slot,
            System.currentTimeMillis(),
            DataHolder.playlist,
            archiveZone,
        )
        if (stored != null) details.setPositiveButton(R.string.guide_watch_catchup, ArchivePlayListener(this, programme, stored, slot, 2))
        val now = System.currentTimeMillis()
        if (slot.start <= now && now < slot.end) channels.indexOf(programme).takeIf { it >= 0 }?.let {
            details.setPositiveButton(R.string.guide_watch_live, WatchLiveListener(this, it, 2))
        }
        if (slot.start > System.currentTimeMillis() && ChannelKeys.isValid(programme.epgId))
            details.setNeutralButton(R.string.guide_remind_me, ReminderListener(this, programme, slot, 3))
        details.show()
    }

    /**
     * Television only: records the focus so updateNowPlaying and onResume can use it.
     */
    fun onProgrammeFocused(position: Int, channel: Channel, slot: Programme?) {
        if (isTelevision()) {
            selectedRowIndex = position
            selectedChannel = channel
            selectedSlot = slot
            updateNowPlaying()
            // Only start the preview while the guide is actually in front
            if (!hasWindowFocus() && lifecycle.currentState < Lifecycle.State.RESUMED) return
            playerController?.play(channel)
        }
    }

    /**
     * Records call as loadingJob, which blocks prefetching, and shows the spinner. It loads from
     * earliestStart to 10 hours (36,000,000 ms) past windowEnd, and wraps callback l so results
     * return through the chain.
     */
    fun loadAsync(call: Call, l: (GuideData?) -> Unit) {
        loadingJob = call
        loading.visibility = android.view.View.VISIBLE
        status.text = getString(R.string.guide_loading)
        EpgLoader.load(
            call,
            earliestStart,
            36_000_000L + windowEnd,
            channels = channels,
            onResult = SourceChainCallback(this, call, l, 1),
        )
    }

    fun formatTime(timestampMs: Long): String = clockFormat.format(Date(timestampMs))

    /**
     * Out-of-range positions are ignored.
     */
    fun showChannelOptions(rawPosition: Int) {
        val programme = channels.getOrNull(rawPosition) ?: return
        ChannelActions(this, DataHolder.profileId).show(programme.categoryId, ChannelGroupCallback(this, rawPosition, programme, 0))
    }

    /**
     * A stored 12 or 24 forces a fixed pattern in the default locale; any other value uses the
     * locale's short time style.
     */
    fun updateClockFormat() {
        clockFormat = when (getPreferenceInt(GuideOption.CLOCK)) {
            12 -> SimpleDateFormat("h:mm a", localeProvider.value)
            24 -> SimpleDateFormat("HH:mm", localeProvider.value)
            else -> clockFormatProvider.value
        }
    }

    /**
     * Falls back to the default when the stored value was missing or not allowed.
     */
    fun getPreferenceInt(preference: GuideOption): Int = optionValues[preference]
        ?: if (isTelevision() && preference == GuideOption.COLUMN_WIDTH) 180 else preference.defaultValue

    fun getAllowedValues(preference: GuideOption): List<Int> = if (isTelevision() && preference == GuideOption.COLUMN_WIDTH)
        listOf(128, 156, 180, 216)
    else preference.options

    /**
     * Keys are per profile, and the television column width has its own key, so phone and
     * television widths do not overwrite each other; for example "CLOCK:" followed by the profile
     * id.
     */
    fun getPrefKey(preference: GuideOption): String =
        "${if (isTelevision() && preference == GuideOption.COLUMN_WIDTH) "TV_COLUMN_WIDTH" else preference.name}:${DataHolder.profileId}"

    fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    /**
     * Stops when a load is running, the activity is ending, six URLs were tried or the group has
     * no channels. Candidates are built once per reload.
     */
    fun prefetchNextSource() {
        if (!settings.prefetchEnabled() || loadingJob != null || prefetchJob != null || isDestroyed || isFinishing) return
        val all = channels
        if (loadedKeys.size >= 6 || all.isEmpty()) return
        val groups = candidates ?: EpgLoader.candidates(
            countryHintProvider.value as String,
            groupButton.text.toString(),
            all,
        ).also { candidates = it }
        // add returns true only for a URL not tried before, so this picks the first new candidate
        // and marks it tried in one step.
        val previous = groups.firstOrNull { loadedKeys.add(it.url) } ?: return
        val call = EpgLoader.open(previous.url)
        prefetchJob = call
        // The spinner appears only when nothing is shown yet; otherwise prefetching runs quietly
        // behind the current data.
        if (guideData == null) {
            loading.visibility = android.view.View.VISIBLE
            retry.visibility = android.view.View.GONE
            status.setText(R.string.guide_loading)
        }
        // Starts two hours (7,200,000 ms) before the main load's range, with the same 10-hour
        // margin after windowEnd.
        EpgLoader.load(
            call,
            earliestStart - 7_200_000L,
            windowEnd + 36_000_000L,
            channels = all,
            onResult = PrefetchResultCallback(this, call, all, previous, 3),
        )
    }

    /**
     * Data with programmes is applied and cached, and complete data ends the chain. Otherwise a
     * message appears: a plain status when no source was configured, or an error with retry. A
     * further candidate is then prefetched.
     */
    fun onSourceLoaded(k: GuideData?) {
        if (k?.hasProgrammes() == true) {
            applySource(k, true)
            if (k.isComplete()) return
        }
        if (sourceInfo == null && statusResId == R.string.guide_source_default) {
            loading.visibility = android.view.View.GONE
            status.text = getString(R.string.guide_no_source)
        } else showError(getString(R.string.guide_load_error))
        prefetchNextSource()
        updateView()
    }

    /**
     * Positions outside the channel range are ignored. If the row is bound and a cell takes focus,
     * the pending focus is cleared. Otherwise the position and time are stored for the binding to
     * apply, and the list scrolls there.
     */
    fun scrollToRow(position: Int, selectedStartMillis: Long?) {
        val firstRow = getFirstRowOffset()
        if (position !in firstRow until (rows.adapter?.itemCount ?: 0)) return
        val targetRow = rows.findViewHolderForAdapterPosition(position)?.itemView as? android.widget.LinearLayout
        if (targetRow != null && focusProgrammeAt(targetRow, selectedStartMillis)) {
            focusIndex = -1
            focusDate = null
            return
        }
        focusIndex = position
        focusDate = selectedStartMillis
        rows.scrollToPosition(position)
    }

    /**
     * Leading adapter positions before the first channel: 1 only on split, non-television layouts
     * with channels. Callers add it to channel indexes to get adapter positions.
     */
    fun getFirstRowOffset(): Int = if (!isSplitLayout() || isTelevision() ||
        channels.isEmpty()) 0 else 1
}
