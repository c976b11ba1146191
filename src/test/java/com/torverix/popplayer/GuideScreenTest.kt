/*
 * Drives GuideActivity, and the home screen's guide tab, under Robolectric against a separate Java
 * process that serves stubs/catalogue.json over HTTP. The process starts once per class and is
 * stopped after it. Before each test, the playlist is saved and loaded through
 * XtreamClient.loadHome, so DataHolder holds the channels when an activity opens. The start and
 * settle helpers run the main looper until asynchronous loads land, and the all extension finds
 * views by type at any nesting depth. The tests check the grid's window and its half-hour moves,
 * search from the catalogue, the details dialog's actions, and the status shown for an empty
 * group.
 */
package com.torverix.popplayer

import android.app.AlarmManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import app.ProgrammeCellView
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The programme guide (job 16) on the Xtream stand-in of stubs/, its guide included. */
@RunWith(RobolectricTestRunner::class)
class GuideScreenTest {
    companion object {
        private var stub: Process? = null
        private var port = 0

        @BeforeClass @JvmStatic
        fun startStandIn() {
            // Binds port 0 to get a free port from the system, then releases it for the child
            // process.
            port = ServerSocket(0).use { it.localPort }
            // java runs the single source file directly, given the port and the catalogue; its
            // combined output goes to a log under target.
            stub = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/XtreamStub.java", "$port", "stubs/catalogue.json")
                .redirectErrorStream(true).redirectOutput(File("target/guide-stand-in.log")).start()
            val until = System.currentTimeMillis() + 60_000
            // Polls every 200 ms until a connection succeeds, and fails after 60 s.
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
                check(System.currentTimeMillis() < until) { "stand-in did not start" }
                Thread.sleep(200)
            }
        }

        @AfterClass @JvmStatic
        fun stopStandIn() {
            stub?.destroy()
        }
    }

    private val ctx: Context = RuntimeEnvironment.getApplication()

    /** As a successful activation and the library's load leave it: the playlist saved, the channels loaded. */
    @Before
    fun loadPlaylist() {
        val playlist = PlaylistConfig("xtream", "http://127.0.0.1:$port", "demo", "demo123", null)
        Prefs.savePlaylist(ctx, "Sala", playlist)
        DataHolder.playlist = playlist
        DataHolder.xtream = XtreamClient(playlist)
        val done = CountDownLatch(1)
        DataHolder.xtream!!.loadHome { done.countDown() }
        assertTrue(done.await(20, TimeUnit.SECONDS))
    }

    private fun start(vararg extras: Pair<String, String>, intent: Intent = Intent(ctx, GuideActivity::class.java)): GuideActivity {
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        val activity = Robolectric.buildActivity(GuideActivity::class.java, intent).setup().get()
        // Guide data arrives asynchronously. A group with no channels never gets any, so an empty
        // channel list also ends the wait.
        settle { activity.guideData != null || activity.channels.isEmpty() }
        return activity
    }

    /**
     * Idles the main looper every 50 ms until done holds or 20 s pass, without failing on timeout.
     * It then idles once more so that work posted by the last step also runs.
     */
    private fun settle(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done() || System.currentTimeMillis() > until) break
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Collects views of the given type depth-first, each parent before its children.
     */
    private fun <T : View> ViewGroup.all(type: Class<T>): List<T> = (0 until childCount).flatMap { i ->
        val child = getChildAt(i)
        listOfNotNull(type.takeIf { it.isInstance(child) }?.cast(child)) + ((child as? ViewGroup)?.all(type) ?: emptyList())
    }

    @Test
    fun libraryGuideTabOpensTheGridOfTheGroupsProgrammesThatMovesByHalfHours() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // This is a lambda rather than a value because the tab's button appears only after the
        // home screen has loaded.
        val guideTab = { home.findViewById<ViewGroup>(R.id.sectionNav).all(Button::class.java).find { it.text == "GUÍA TV" } }
        settle { guideTab() != null }
        guideTab()!!.performClick()
        // Opens the guide from the intent the tab click started, so its extras are the ones the
        // home screen set.
        val activity = start(intent = shadowOf(home).nextStartedActivity)
        assertEquals(listOf("Noticias 24", "Canal Economía"), activity.channels.map { it.name })
        val cells = activity.rows.all(ProgrammeCellView::class.java)
        val titles = cells.map { it.programme.title }.toSet()
        assertTrue(titles.toString(), "Telediario" in titles && "Mercados al día" in titles)
        assertTrue(titles.none { it == "Rally" || it == "Cuentos" })
        val end = activity.windowStart + activity.windowDuration
        // Every cell overlaps the window: it ends after the window's start and starts before its
        // end.
        assertTrue(cells.all { it.programme.end > activity.windowStart && it.programme.start < end })

        val start = activity.windowStart
        // Each step moves the window by half an hour, 1_800_000 ms, so one step back and then two
        // forward give a net half hour forward.
        activity.earlier.performClick()
        assertEquals(start - 1_800_000L, activity.windowStart)
        activity.later.performClick()
        activity.later.performClick()
        assertEquals(start + 1_800_000L, activity.windowStart)
        // Eighty steps are 40 h. The window is expected to stop at windowEnd, with later disabled.
        repeat(80) { activity.later.performClick() }
        assertEquals(activity.windowEnd, activity.windowStart)
        assertFalse(activity.later.isEnabled)
    }

    @Test
    fun catalogueSearchQueryFindsAProgrammeAndMovesToIt() {
        // As the catalogue search opens the guide: a group and the query typed there.
        val activity = start("guide_initial_group" to "2", "catalog_search_query" to "futbol")
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        val options = (picker.window!!.decorView as ViewGroup).all(Button::class.java).filter { "Fútbol: Liga" in it.text }
        assertTrue(options.size >= 3)
        val opened = activity.windowStart
        // The third match (upcoming ones first, 3 h apart) lies past the window shown.
        options[2].performClick()
        settle { !picker.isShowing }
        assertTrue(activity.windowStart > opened + activity.windowDuration)
        val shown = activity.rows.all(ProgrammeCellView::class.java).map { it.programme }
        // The window starts at the programme's start rounded down to the half hour: a start at
        // 15:10 gives 15:00.
        assertTrue(shown.any { it.title == "Fútbol: Liga" && it.start - it.start % 1_800_000L == activity.windowStart })
    }

    @Test
    @Config(qualifiers = "television")
    fun detailsOfferWatchLiveNowAndStoreAndScheduleAReminderLater() {
        val activity = start()
        val now = System.currentTimeMillis()
        val cells = activity.rows.all(ProgrammeCellView::class.java)
        cells.first { it.programme.start <= now && now < it.programme.end }.performClick()
        val live = ShadowDialog.getLatestDialog() as AlertDialog
        // A programme on air now offers watching live as the positive button.
        assertEquals(ctx.getString(R.string.guide_watch_live), live.getButton(DialogInterface.BUTTON_POSITIVE).text)
        live.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val player = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component!!.className)
        // The live URL carries the account from the playlist saved in loadPlaylist.
        assertTrue(player.getStringExtra(PlayerActivity.EXTRA_URL)!!.contains("/live/demo/demo123/"))

        val future = cells.first { it.programme.start > now }
        future.performClick()
        val details = ShadowDialog.getLatestDialog() as AlertDialog
        // A programme still to come hides the live button, and its neutral button stores a
        // reminder.
        assertEquals(View.GONE, details.getButton(DialogInterface.BUTTON_POSITIVE).visibility)
        details.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The reminder is kept as one JSON string in the "football-programme-reminder"
        // preferences, holding the title and start.
        val stored = ctx.getSharedPreferences("football-programme-reminder", Context.MODE_PRIVATE).all.values
            .map { JSONObject(it as String) }.single()
        assertEquals(future.programme.title, stored.getString("title"))
        assertEquals(future.programme.start, stored.getLong("start"))
        val alarm = shadowOf(ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        // Exactly one alarm is scheduled, at the programme's start.
        assertEquals(future.programme.start, alarm.triggerAtTime)
    }

    @Test
    fun aGroupWithoutChannelsShowsItsStatus() {
        // Adds category 9, which has no channels in the catalogue.
        DataHolder.liveCategories = DataHolder.liveCategories + Category("9", "Sin emisión")
        val activity = start("guide_initial_group" to "9")
        assertEquals(ctx.getString(R.string.guide_no_channels), activity.status.text.toString())
        assertEquals(0, activity.rows.adapter!!.itemCount)
    }
}
