/*
 * Runs the playlist and guide loaders against a live provider and prints what each guide group
 * gets; it fails only when a callback times out. The playlist is loaded first into the same
 * DataHolder fields that the guide code reads. Then one guide load runs per group, one after
 * another.
 */
package com.torverix.popplayer

import app.EpgLoader
import app.GuideGroup
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * A run of EpgLoader.load against a provider (not a test; surefire's default includes skip it):
 * loads the playlist as HomeActivity does, then each guide group's guide, 2 h back to 10 h ahead.
 *   mvn -B -q test -Dtest=EpgRun -Dsurefire.failIfNoSpecifiedTests=false \
 *       -Depg.playlist='xtream|http://127.0.0.1:8481|demo|demo123'   (or 'm3u|<url of get.php>')
 */
@RunWith(RobolectricTestRunner::class)
class EpgRun {
    @Test
    fun run() {
        // The property is split on '|'. For xtream it holds the type, server URL, user name and
        // password; for m3u it holds the type and the list URL.
        val p = System.getProperty("epg.playlist", "xtream|http://127.0.0.1:8481|demo|demo123").split('|')
        val cfg = if (p[0] == "xtream") PlaylistConfig("xtream", p[1], p[2], p[3], null) else PlaylistConfig("m3u", null, null, null, p[1])
        DataHolder.playlist = cfg
        val loaded = CountDownLatch(1)
        if (cfg.type == "xtream") XtreamClient(cfg).loadHome { println("playlist: $it"); loaded.countDown() }
        else ApiClient.get(cfg.m3uUrl!!) { res ->
            res.onSuccess { M3uParser.parse(it, cfg.m3uUrl).let { m -> DataHolder.liveCategories = m.categories; DataHolder.liveByCategory = m.byCategory; DataHolder.allLive = m.all; DataHolder.epgUrls = m.epgUrls } }
            println("playlist: ${res.map { "${DataHolder.allLive.size} channels, guide URLs ${DataHolder.epgUrls}" }}")
            loaded.countDown()
        }
        assertTrue(loaded.await(30, TimeUnit.SECONDS))
        // If there is no declared or built guide URL, the run ends here.
        val source = EpgLoader.playlistSource(cfg, DataHolder.epgUrls) ?: return println("no guide source")
        println("guide: ${source.url}")
        val now = System.currentTimeMillis()
        val clock = SimpleDateFormat("HH:mm", Locale.ROOT)
        for (group in GuideGroup.list(RuntimeEnvironment.getApplication())) {
            val channels = DataHolder.liveByCategory[group.id].orEmpty()
            val done = CountDownLatch(1)
            // 7_200_000 ms is 2 h and 36_000_000 ms is 10 h.
            EpgLoader.load(EpgLoader.open(source.url), now - 7_200_000, now + 36_000_000, channels = channels) { data ->
                println("== ${group.title}: ${if (data == null) "no result" else if (data.isComplete()) "complete" else "incomplete"}")
                // At most four programmes are printed per channel, each as its HH:mm start and
                // title.
                for (channel in channels) println("  ${channel.name} [${channel.epgId}]: " + data?.programmesFor(channel).orEmpty()
                    .joinToString(" | ", limit = 4) { "${clock.format(Date(it.start))} ${it.title}" })
                done.countDown()
            }
            // Each group's load gets up to 60 s before the run fails.
            assertTrue(done.await(60, TimeUnit.SECONDS))
        }
    }
}
