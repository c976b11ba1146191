/*
 * Tests MediaCatalogActivity under Robolectric against a MockWebServer that answers Xtream API
 * calls by their action parameter. Each test first sets a playlist with activate, then starts the
 * activity and waits with waitFor, which runs the main looper until the expected rails appear.
 * Cards are clicked through the real nested RecyclerViews, and the started intents are followed
 * into PlayerActivity or SeriesActivity. The player is created and destroyed, and then a pause and
 * resume of the catalogue is expected to show the played title in new rails. The remaining tests
 * cover a stored history entry, the LOW detail level and a failing provider.
 */
package com.torverix.popplayer

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import core.RailModel
import core.WatchHistoryStore
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Job 15: the media catalogue screen, behind the activation check, on an Xtream provider stand-in. */
@RunWith(RobolectricTestRunner::class)
class MediaCatalogTest {
    private val server = MockWebServer()
    /**
     * A day in seconds, since added and last_modified are written in Unix seconds.
     */
    private val day = 24 * 60 * 60L

    @Before
    fun setUp() {
        // Unix seconds, matching the fields built below.
        val now = System.currentTimeMillis() / 1000
        // Three movies: added 3, 1 and 2 days ago; "El faro" is unrated (0).
        val vod = """[
            {"stream_id":"1","name":"La gran carrera","rating":"6.5","added":"${now - 3 * day}","container_extension":"mp4"},
            {"stream_id":"2","name":"Noche de estrellas","rating":"8.1","added":"${now - day}","container_extension":"mp4"},
            {"stream_id":"3","name":"El faro","rating":"0","added":"${now - 2 * day}","container_extension":"mp4"}]"""
        // One series with a cover and one episode.
        val answers = mapOf("get_vod_streams" to vod,
            "get_series" to """[{"series_id":"91","name":"La casa","cover":"http://img/casa.jpg","last_modified":"${now - day}"}]""",
            "get_series_info" to """{"episodes":{"1":[{"id":"9101","episode_num":1,"title":"Llegada"}]}}""")
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                answers[request.requestUrl?.queryParameter("action")]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
        }
        server.start()
        // Clears session state left by other tests, so each test starts without a playlist, client
        // or movies.
        DataHolder.playlist = null
        DataHolder.xtream = null
        DataHolder.movies = emptyList()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Sets the playlist as an activation leaves it, and returns it for tests that also build a
     * client or a history key from it.
     */
    private fun activate(): PlaylistConfig =
        PlaylistConfig("xtream", server.url("/").toString(), "u", "p", null).also { DataHolder.playlist = it }

    private fun start(): ActivityController<MediaCatalogActivity> = Robolectric.buildActivity(MediaCatalogActivity::class.java).setup()

    private fun rails(a: MediaCatalogActivity): List<RailModel> = a.railAdapter.items

    /**
     * Idles the main looper every 20 ms until check holds, and fails with the given description
     * after 10 s.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    private fun titles(a: MediaCatalogActivity, key: String) = rails(a).first { it.key == key }.items.map { it.title }

    /** Clicks the card at [index] of the rail [key] through the views, as a tap does. */
    private fun clickCard(a: MediaCatalogActivity, key: String, index: Int) {
        val rv = a.rvRails
        val row = rails(a).indexOfFirst { it.key == key }
        // Scrolling first gets the rail's row laid out, so that its view holder exists.
        rv.scrollToPosition(row)
        waitFor("row $key laid out") { rv.findViewHolderForAdapterPosition(row) != null }
        // Each row holds its own RecyclerView of cards, and index counts the laid-out children of
        // that view.
        rv.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<RecyclerView>(R.id.railCards)
            .getChildAt(index).performClick()
    }

    @Test
    fun movieCatalogueFromProviderShowsRecentNewestFirstAndProviderRating() {
        activate()
        val a = start().get()
        waitFor("rails") { rails(a).any { it.key == "recent_added" } }
        assertEquals(listOf("recent_added", "weekly", "provider_rating", "all"), rails(a).map { it.key })
        // Newest added first: 1, 2 and 3 days ago.
        assertEquals(listOf("Noche de estrellas", "El faro", "La gran carrera"), titles(a, "recent_added"))
        // El faro, rated 0, is left out, and the others follow by rating, 8.1 before 6.5.
        assertEquals(listOf("Noche de estrellas", "La gran carrera"), titles(a, "provider_rating"))
        // Nothing has been played yet, so the weekly rail shows its empty text.
        assertEquals("Todavía no hay datos", rails(a).first { it.key == "weekly" }.emptyText)
        assertEquals(View.GONE, a.tvStatus.visibility)
        // The loaded movies are the session's, and the program's own movie list for browse-all.
        assertEquals(3, DataHolder.movies.size)
        assertEquals(3, DataHolder.vod.size)
    }

    @Test
    fun playedMovieCardStartsPlayerAndJoinsContinueAndDailyTrend() {
        activate()
        val controller = start()
        val a = controller.get()
        waitFor("rails") { rails(a).any { it.key == "recent_added" } }
        clickCard(a, "recent_added", 0)
        val play = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component?.className)
        // The first recent card is Noche de estrellas, stream 2 with an mp4 container, which gives
        // movie/u/p/2.mp4 under the server URL.
        assertEquals(server.url("/").toString() + "movie/u/p/2.mp4", play.getStringExtra("url"))
        assertTrue(play.getBooleanExtra("watch_history", false))

        // Creating and destroying the player runs it with the started intent. The pause and resume
        // then make the catalogue rebuild its rails.
        Robolectric.buildActivity(PlayerActivity::class.java, play).create().destroy()
        controller.pause().resume()
        waitFor("continue rail") { rails(a).any { it.key == "continue" } }
        assertEquals(listOf("Noche de estrellas"), titles(a, "continue"))
        val daily = rails(a).first { it.key == "daily" }
        assertEquals(listOf("Noche de estrellas"), daily.items.map { it.title })
        // The daily trend subtitle starts with the rank, #1 for the only played title.
        assertTrue(daily.items[0].subtitle!!, daily.items[0].subtitle!!.startsWith("#1"))
        // Back from the player, the screen returns to the rail of the clicked card.
        assertEquals("recent_added", a.anchorKey)
    }

    @Test
    fun episodePlayedFromASeriesCardJoinsContinueWithTheSeriesCoverAndItsTrend() {
        DataHolder.xtream = XtreamClient(activate())
        val controller = Robolectric.buildActivity(MediaCatalogActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), MediaCatalogActivity::class.java).putExtra("media_type", "series")).setup()
        val a = controller.get()
        waitFor("rails") { rails(a).any { it.key == "recent_added" } }
        clickCard(a, "recent_added", 0)
        // The series card's intent opens SeriesActivity, whose first episode row comes from the
        // get_series_info answer.
        val series = Robolectric.buildActivity(SeriesActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        val episodes = series.findViewById<RecyclerView>(R.id.rvItems)
        waitFor("episodes") { episodes.findViewHolderForAdapterPosition(0) != null }
        episodes.findViewHolderForAdapterPosition(0)!!.itemView.performClick()

        Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(series).nextStartedActivity).create().destroy()
        controller.pause().resume()
        waitFor("continue rail") { rails(a).any { it.key == "continue" } }
        val card = rails(a).first { it.key == "continue" }.items.single()
        // The continue card names the episode by season and number with its title, and shows the
        // series cover.
        assertEquals("T1 · E1 — Llegada" to "http://img/casa.jpg", card.title to card.art)
        // The daily trend lists the series by its name, not the episode.
        assertEquals(listOf("La casa"), titles(a, "daily"))
    }

    @Test
    fun continueCardPlaysItsEntryAgain() {
        val session = activate()
        val url = server.url("/").toString() + "movie/u/p/1.mp4"
        // Writes a history entry before the activity starts, using the key the session would use,
        // so the continue rail comes first.
        WatchHistoryStore(RuntimeEnvironment.getApplication())
            .record(WatchHistoryStore.keyFor(session, DataHolder.scope), "La gran carrera", url, null, false, null)
        val a = start().get()
        waitFor("rails") { rails(a).any { it.key == "recent_added" } }
        assertEquals("continue", rails(a)[0].key)
        clickCard(a, "continue", 0)
        val play = shadowOf(a).nextStartedActivity
        assertEquals(url, play.getStringExtra("url"))
        assertEquals("La gran carrera", play.getStringExtra("title"))
    }

    @Test
    fun lowDetailLevelShowsOnlyTheStatusAndPlaceholderRails() {
        activate()
        // commit writes synchronously, so the LOW setting is in place before the activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("popplayer", 0).edit().putString("detail_level", "LOW").commit()
        val a = start().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("all"), rails(a).map { it.key })
        assertEquals(View.VISIBLE, a.tvStatus.visibility)
        assertEquals(a.getString(R.string.media_basic_mode_hint), a.tvStatus.text.toString())
        // At the LOW level the provider is never contacted.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun providerFailureShowsTheError() {
        server.dispatcher = object : Dispatcher() {
            // Every request fails with HTTP 500.
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(500)
        }
        activate()
        val a = start().get()
        // The error is expected once loading ends: progress hidden and the status naming HTTP 500.
        waitFor("error") { a.progress.visibility == View.GONE && a.tvStatus.text.contains("HTTP 500") }
        assertEquals(listOf("all"), rails(a).map { it.key })
    }
}
