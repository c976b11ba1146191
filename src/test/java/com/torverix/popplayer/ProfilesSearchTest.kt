/*
 * Checks, under Robolectric, the profile picker and the smart search screen against in-memory
 * catalogue data, and checks that the gated screens send the user to activation when no playlist
 * is set. playlist() fills DataHolder before each test. search() drives MagicSearchActivity and
 * returns the intent it starts. shown() opens ChannelListActivity with that intent and reads the
 * names it lists, so a query is followed from the screen that takes it to the list that filters by
 * it.
 */
package com.torverix.popplayer

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import core.Profile
import core.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Jobs 12 (OptimizeActivity, profiles) and 13 (MagicSearchActivity, smart search), and the activation
 * check that these and the other-version screens share.
 */
@RunWith(RobolectricTestRunner::class)
class ProfilesSearchTest {
    /**
     * The name serves as id and as the stream URL path, so each channel is distinct.
     */
    private fun ch(name: String) = Channel(name, name, null, "http://127.0.0.1/$name.ts", null)

    @Before
    fun playlist() {
        // As a successful activation leaves it.
        DataHolder.clearContent()
        // A non-null playlist is what lets the gated screens stay open.
        DataHolder.playlist = PlaylistConfig("xtream", "http://127.0.0.1:1", "u", "p", null)
        // Two names match deportes in different case, and one does not match.
        DataHolder.allLive = listOf(ch("Deportes 1"), ch("Noticias 24"), ch("DEPORTES 2"))
        // A movie that also contains deportes, so the tests show that the mode decides which list
        // is searched.
        DataHolder.vod = listOf(ch("Cine de deportes"), ch("Comedia"))
    }

    @Test
    fun optimize_pickStoresMarksAndWarns() {
        val a = Robolectric.buildActivity(OptimizeActivity::class.java).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.rvProfiles)
        // Row text carries a ✓ prefix on the chosen profile.
        fun row(i: Int) = rv.findViewHolderForAdapterPosition(i)!!.itemView as TextView
        assertEquals("Perfil predeterminado de este dispositivo: Equilibrado", a.tvActive.text.toString())
        assertEquals("✓ Equilibrado", row(0).text.toString())
        assertEquals(View.GONE, a.tvMaxWarning.visibility)

        // The index comes from Profile.entries; the asserts below show that MAX sits in row 1.
        row(Profile.entries.indexOf(Profile.MAX)).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Profile.MAX, Settings.currentProfile(a))
        assertEquals("✓ Máximo", row(1).text.toString())
        assertEquals("Equilibrado", row(0).text.toString())
        assertEquals(View.VISIBLE, a.tvMaxWarning.visibility)
        // The active line names the default profile, not the chosen one.
        assertEquals("Perfil predeterminado de este dispositivo: Equilibrado", a.tvActive.text.toString())

        // Choosing Equilibrado again hides the warning.
        row(0).performClick()
        assertEquals(Profile.BALANCED, Settings.currentProfile(a))
        assertEquals(View.GONE, a.tvMaxWarning.visibility)
    }

    @Test
    fun withoutPlaylist_eachGatedScreenFinishesIntoActivation() {
        DataHolder.playlist = null
        for (cls in listOf(OptimizeActivity::class.java, MagicSearchActivity::class.java, CatalogSearchActivity::class.java,
                MediaCatalogActivity::class.java, GuideActivity::class.java)) {
            // Each screen must finish at once and start ActivationActivity.
            val a = Robolectric.buildActivity(cls).setup().get()
            assertTrue(a.isFinishing)
            assertEquals(ActivationActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        }
    }

    /**
     * Taps mode row row clicks times and, when button is set, presses button1 to run the search.
     */
    private fun search(query: String, clicks: Int, row: Int, button: Boolean): Intent {
        val a = Robolectric.buildActivity(MagicSearchActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.titleFilter).setText(query)
        val list = a.findViewById<ListView>(R.id.modesList)
        // The click is passed without a view, by position and id only.
        repeat(clicks) { list.performItemClick(null, row, row.toLong()) }
        if (button) a.findViewById<View>(android.R.id.button1).performClick()
        return shadowOf(a).nextStartedActivity
    }

    private fun shown(intent: Intent): List<String> {
        val a = Robolectric.buildActivity(ChannelListActivity::class.java, intent).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.rvChannels)
        // Reads every adapter position, each of which must have a bound holder.
        return (0 until rv.adapter!!.itemCount).map {
            (rv.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tvName)).text.toString()
        }
    }

    @Test
    fun smartSearch_modeAndQuery_opensMatchingItemsOfThatList() {
        // Spaces around the query are trimmed, and row 0 is the LIVE mode.
        val intent = search("  deportes ", clicks = 1, row = 0, button = true)
        assertEquals("smart", intent.getStringExtra("mode"))
        assertEquals("LIVE", intent.getStringExtra("magicSearch"))
        assertEquals("Canales en directo", intent.getStringExtra("title"))
        assertEquals("deportes", intent.getStringExtra("catalog_search_query"))
        // Matching ignores case, and Cine de deportes is left out because the mode is LIVE.
        assertEquals(listOf("Deportes 1", "DEPORTES 2"), shown(intent))
    }

    @Test
    fun smartSearch_emptyQuery_sendsNoneAndListsAll() {
        // A second click on the same row searches at once.
        val intent = search("   ", clicks = 2, row = 1, button = false)
        assertEquals("MOVIES", intent.getStringExtra("magicSearch"))
        assertNull(intent.getStringExtra("catalog_search_query"))
        // With a blank query, every movie is listed.
        assertEquals(listOf("Cine de deportes", "Comedia"), shown(intent))
    }

    @Test
    fun smartSearch_stateSurvivesReturnAndRecreation() {
        val c = Robolectric.buildActivity(MagicSearchActivity::class.java).setup()
        c.get().findViewById<EditText>(R.id.titleFilter).setText("news")
        // selectMode(2) stores modeIndex, which the screen reapplies later.
        c.get().selectMode(2)
        c.pause().stop()
        // Changes the check while the screen is stopped; coming back must restore row 2 from
        // modeIndex.
        c.get().modesList.setItemChecked(0, true)
        c.restart().start().resume()
        assertEquals(2, c.get().modesList.checkedItemPosition)

        // Recreation must keep both the query and the mode.
        c.recreate()
        val a = c.get()
        assertEquals("news", a.queryField.text.toString())
        assertEquals(2, a.modeIndex)
        assertEquals(2, a.modesList.checkedItemPosition)
    }
}
