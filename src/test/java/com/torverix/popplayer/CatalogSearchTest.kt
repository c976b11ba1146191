/*
 * Drives CatalogSearchActivity against a MockWebServer that answers Xtream-style action requests
 * and an XMLTV guide. Each test clears DataHolder's content, playlist and client. It then either
 * loads the server's content through XtreamClient.loadHome or sets an m3u playlist that is never
 * fetched. Activities are built with Robolectric, and background work is awaited by polling while
 * the main looper is idled. Assertions read the result rows, the status text, the intents each
 * screen started and the saved search history.
 */
package com.torverix.popplayer

import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import core.SearchResultItem
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** The catalogue search screen (CatalogSearchActivity) over a playlist loaded from a stand-in provider. */
@RunWith(RobolectricTestRunner::class)
class CatalogSearchTest {
    /**
     * JUnit makes a new instance for each test, so each test starts and shuts down a server of its
     * own.
     */
    private val server = MockWebServer()

    /** An Xtream provider on loopback: the actions the app asks for, and its XMLTV guide. */
    private val provider = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            // Guide requests are told apart by path and all others by their action parameter. A
            // request with no action gets the account answer with auth 1, and an unknown action
            // gets 404.
            val body = when (if (request.path!!.startsWith("/xmltv.php")) "xmltv" else request.requestUrl!!.queryParameter("action")) {
                null -> """{"user_info":{"auth":1}}"""
                "get_live_categories" -> """[{"category_id":"1","category_name":"Noticias"},{"category_id":"2","category_name":"Deportes"}]"""
                "get_live_streams" -> """[{"stream_id":"101","name":"Noticias 24","category_id":"1","epg_channel_id":"noticias24.es"},
                    {"stream_id":"201","name":"Deportes Uno","category_id":"2","epg_channel_id":"deportes1.es"}]"""
                "get_vod_streams" -> """[{"stream_id":"501","name":"La gran carrera","category_id":"10"},
                    {"stream_id":"502","name":"Noticias del mundo","category_id":"10"}]"""
                "get_series" -> """[{"series_id":"701","name":"Noticias de ayer","category_id":"20"},
                    {"series_id":"702","name":"La casa del río","category_id":"20"}]"""
                "xmltv" -> {
                    // The times are written in UTC with "+0000", so the one programme runs from an
                    // hour ago to an hour from now on any machine and is on air when the test
                    // searches.
                    val f = SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
                    val now = System.currentTimeMillis()
                    """<tv><channel id="noticias24.es"><display-name>Noticias 24</display-name></channel>
                    <programme start="${f.format(Date(now - 3_600_000))} +0000" stop="${f.format(Date(now + 3_600_000))} +0000"
                     channel="noticias24.es"><title>Noticias de la mañana</title></programme></tv>"""
                }
                else -> return MockResponse().setResponseCode(404)
            }
            return MockResponse().setBody(body)
        }
    }

    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // DataHolder is static, so without this reset one test's playlist, client or content would
        // carry into the next.
        DataHolder.clearContent()
        DataHolder.playlist = null
        DataHolder.xtream = null
        server.dispatcher = provider
        server.start()
    }

    @After
    fun tearDown() = server.shutdown()

    /** The provider's playlist, activated and loaded into the library as HomeActivity loads it. */
    private fun loadXtream() {
        // The server's own base URL is the host; the dispatcher never checks the user or password.
        val playlist = PlaylistConfig("xtream", server.url("/").toString(), "demo", "demo123", null)
        DataHolder.playlist = playlist
        var loaded: Result<Unit>? = null
        XtreamClient(playlist).also { DataHolder.xtream = it }.loadHome { loaded = it }
        // The callback may be posted to the main thread, and it runs only because waitFor idles
        // the looper.
        waitFor { loaded != null }
        assertTrue(loaded!!.isSuccess)
    }

    private fun start(vararg extras: Pair<String, Any>): CatalogSearchActivity {
        val intent = Intent(ctx, CatalogSearchActivity::class.java)
        // Only Int and String extras are handled; any other value fails the cast.
        for ((k, v) in extras) if (v is Int) intent.putExtra(k, v) else intent.putExtra(k, v as String)
        // setup() runs the activity up to resumed, so a prefilled query is already searched when
        // this returns.
        return Robolectric.buildActivity(CatalogSearchActivity::class.java, intent).setup().get()
    }

    private fun waitFor(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        // Each pass sleeps 10 ms and then runs the tasks posted to the main looper; after 10 s the
        // assertion fails the test instead of looping forever.
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < until)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun rows(a: CatalogSearchActivity) = a.resultsAdapter.items.map { (it as SearchResultItem).title }

    @Test
    fun allSearchListsEachSectionAndDropsTheSearchItReplaced() {
        loadXtream()
        // The prefilled query is searched at once; a second search replaces it.
        val a = start("catalog_search_query" to "carrera")
        // The generation is read before the second search, so it names the search that is about to
        // be replaced.
        val replaced = a.searchGeneration
        a.queryField.setText("noticias")
        a.performSearch()
        waitFor { rows(a).none { it.endsWith("Buscando…") } }
        // The guide row begins with the programme's start (now minus one hour) in the default
        // zone, followed by "· channel — title".
        val guideRow = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(System.currentTimeMillis() - 3_600_000)) +
            " · Noticias 24 — Noticias de la mañana"
        // Only names containing "noticias" remain, each under a header with its count. The status
        // counts the 4 result rows and not the headers.
        val expected = listOf("Canales · 1", "Noticias 24", "Guía · 1", guideRow,
            "Películas · 1", "Noticias del mundo", "Series · 1", "Noticias de ayer")
        assertEquals(expected, rows(a))
        assertEquals("4 resultados", a.statusText.text.toString())
        // A late answer to the replaced search changes nothing.
        CatalogSearchActivity.postScopeResults(replaced, 2, DataHolder.playlist, a, null, listOf(SearchResultItem("La gran carrera", null)),
            DataHolder.playlistId, listOf("Canales", "Guía", "Películas", "Series"), arrayOfNulls(4), BooleanArray(4))
        // Runs anything the late post queued, so the assertion below would see it if it had been
        // applied.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(expected, rows(a))

        // A series row opens its episodes.
        (a.resultsAdapter.items[7] as SearchResultItem).action.run()
        // Row 7 is "Noticias de ayer", whose series_id is 701.
        val opened = shadowOf(a).nextStartedActivity
        assertEquals(SeriesActivity::class.java.name, opened.component!!.className)
        assertEquals("701", opened.getStringExtra("series_id"))
    }

    @Test
    fun scopesOpenTheProgramsScreensWithTheQuery() {
        loadXtream()
        // The live-channels scope (id 1) opens the channel list with the query in its search field.
        val a = start("catalog_search_query" to "deportes", "catalog_initial_scope" to 1)
        // With scope 1 the screen starts ChannelListActivity in mode "all" instead of listing the
        // results itself.
        val list = shadowOf(a).nextStartedActivity
        assertEquals("all", list.getStringExtra("mode"))
        val channels = Robolectric.buildActivity(ChannelListActivity::class.java, list).setup().get()
        // Of the two channels only "Deportes Uno" matches "deportes".
        assertEquals(1, channels.findViewById<RecyclerView>(R.id.rvChannels).adapter!!.itemCount)

        // The series scope (id 3) opens the series of every category that match.
        a.queryField.setText("casa")
        a.scopesContainer.getChildAt(3).performClick()
        val series = Robolectric.buildActivity(SeriesActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        // The series screen loads in the background, so its adapter appears only after some looper
        // passes.
        waitFor { series.findViewById<RecyclerView>(R.id.rvItems).adapter != null }
        val shown = series.findViewById<RecyclerView>(R.id.rvItems).adapter!!
        // "La casa del río" is the only series containing "casa".
        assertEquals(1, shown.itemCount)

        // The guide scope (id 4) offers the guide's groups; a pick opens the guide on it with the query.
        a.scopesContainer.getChildAt(4).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        val guide = shadowOf(a).nextStartedActivity
        assertEquals(GuideActivity::class.java.name, guide.component!!.className)
        // Item 1 of the group dialog is the provider's second live category, whose id is "2".
        assertEquals("2", guide.getStringExtra("guide_initial_group"))
        assertEquals("casa", guide.getStringExtra("catalog_search_query"))
    }

    @Test
    fun historyKeepsTwelveQueriesNewestFirstWithoutRepeats() {
        DataHolder.playlist = PlaylistConfig("m3u", null, null, null, "http://127.0.0.1:9/lista.m3u")
        val a = start()
        for (q in (1..13).map { "q$it" } + "Q5") {
            a.queryField.setText(" $q ")
            a.performSearch()
        }
        // The 14 searches are trimmed. q1 falls out as the thirteenth, and Q5 then replaces q5 as
        // a repeat and moves to the front, which leaves 12 entries.
        val expected = listOf("Q5", "q13", "q12", "q11", "q10", "q9", "q8", "q7", "q6", "q4", "q3", "q2")
        assertEquals(expected, a.loadSearchHistory())
        assertTrue(a.historyButton.isEnabled)
        // The watched movies come first in the dialog; a pick plays one again.
        core.WatchHistoryStore(ctx).record(core.WatchHistoryStore.keyFor(DataHolder.playlist!!, DataHolder.scope),
            "La gran carrera", "http://127.0.0.1:9/movie/501.mp4", null, false, null)
        // Item 0 of this dialog opens the list of watched titles, which is read from the
        // WatchHistoryStore entry recorded above.
        a.showHistoryDialog()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        val watched = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals("La gran carrera", watched.adapter.getItem(0))
        watched.performItemClick(null, 0, 0)
        assertEquals("http://127.0.0.1:9/movie/501.mp4", shadowOf(a).nextStartedActivity.getStringExtra("url"))
        // Another playlist has a history of its own.
        DataHolder.playlist = PlaylistConfig("m3u", null, null, null, "http://127.0.0.1:9/otra.m3u")
        // A different m3u URL gives a different playlist, and that playlist has no saved queries.
        assertEquals(emptyList<String>(), a.loadSearchHistory())
    }

    @Test
    fun emptyQuerySearchesNothing() {
        DataHolder.playlist = PlaylistConfig("m3u", null, null, null, "http://127.0.0.1:9/lista.m3u")
        val a = start()
        // Spaces alone trim to an empty query.
        a.queryField.setText("   ")
        a.performSearch()
        // An empty query adds no rows, saves no history, starts no screen and leaves the focus in
        // the query field.
        assertEquals(0, a.resultsAdapter.itemCount)
        assertEquals(emptyList<String>(), a.loadSearchHistory())
        assertNull(shadowOf(a).nextStartedActivity)
        assertTrue(a.queryField.hasFocus())
    }
}
