/*
 * Tests the guide pipeline end to end against a MockWebServer: a fixed XMLTV document is served,
 * either raw or gzipped, and EpgLoader.load parses it into GuideData for a set of channels and a
 * time window. The load helper turns the loader's callback into a blocking call. Each test
 * therefore enqueues one response per load, in the order the loads happen. Other tests cover
 * choosing a guide source, building catch-up URLs, searching titles through GuideCache and
 * evicting entries from GuideLruCache. Several tests write to the shared DataHolder and to stored
 * preferences before reading them back.
 */
package com.torverix.popplayer

import android.os.SystemClock
import app.ArchiveLinks
import app.CacheCleaner
import app.EpgCandidate
import app.EpgLoader
import app.GuideCacheEntry
import app.GuideData
import app.GuideGroup
import app.GuideLruCache
import app.Programme
import core.GuideCache
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class EpgModuleTest {
    private val server = MockWebServer()
    private val ctx get() = RuntimeEnvironment.getApplication()

    /**
     * Five programmes with mixed offsets. Two are for La1.ES on 10 March and one is for cnn.us,
     * given at -0500. One is for La1.ES on 9 March, before the test day, and one is for otro.es
     * with no offset at all. The channel ids here differ in case from the epgId values of the
     * channels below.
     */
    private val xmltv = """<?xml version="1.0" encoding="UTF-8"?>
        <!DOCTYPE tv SYSTEM "xmltv.dtd">
        <tv><channel id="La1.ES"><display-name>La 1</display-name></channel>
        <programme start="20240310120000 +0100" stop="20240310130000 +0100" channel="La1.ES"><title lang="es">Telediario</title><desc>Noticias &amp; más</desc></programme>
        <programme start="20240310130000 +0100" stop="20240310140000 +0100" channel="La1.ES"><title>Informe</title></programme>
        <programme start="20240310080000 -0500" stop="20240310090000 -0500" channel="cnn.us"><title>CNN Morning</title></programme>
        <programme start="20240309000000 +0000" stop="20240309010000 +0000" channel="La1.ES"><title>Antiguo</title></programme>
        <programme start="20240310120000" stop="20240310123000" channel="otro.es"><title>Otro</title></programme>
        </tv>""".toByteArray()
    private val la1 = Channel("1", "La 1", null, "http://tv/1", "n", epgId = "la1.es")
    private val cnn = Channel("2", "CNN", null, "http://tv/2", "n", epgId = "CNN.US")
    /**
     * An epgId of "0" is expected to match nothing in the guide.
     */
    private val noGuide = Channel("3", "Sin guía", null, "http://tv/3", "n", epgId = "0")
    private fun t(iso: String) = Instant.parse(iso).toEpochMilli()
    /**
     * The whole of 10 March in UTC, as epoch milliseconds from midnight to the next midnight; it
     * is the default window for load.
     */
    private val day = t("2024-03-10T00:00:00Z") to t("2024-03-11T00:00:00Z")

    @After fun stop() = server.shutdown()

    /**
     * Compresses in memory; use closes the GZIPOutputStream so that its trailer is written before
     * toByteArray reads the buffer.
     */
    private fun gzip(b: ByteArray) = ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(b) } }.toByteArray()
    /**
     * Queues one response; with no dispatcher set, MockWebServer hands queued responses out in
     * order, one per request.
     */
    private fun serve(body: ByteArray, code: Int = 200) = server.enqueue(MockResponse().setResponseCode(code).setBody(Buffer().write(body)))

    /**
     * Blocks for up to 10 s for the loader's callback and returns what it delivered, which is null
     * when the load gave no result. The assertion fails the test if the callback never comes.
     */
    private fun load(channels: List<Channel>, range: Pair<Long, Long> = day, url: String = server.url("/epg.xml").toString()): GuideData? {
        val done = CountDownLatch(1)
        var out: GuideData? = null
        EpgLoader.load(EpgLoader.open(url), range.first, range.second, channels = channels) { out = it; done.countDown() }
        assertTrue(done.await(10, TimeUnit.SECONDS))
        return out
    }

    @Test
    fun loadsTheXtreamProvidersGuideForTheGroupsChannels() {
        // Guide requests for the demo account get the gzipped fixture. Every other request is
        // answered by its action parameter, and a request with no action gets the login answer.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(when {
                request.path!!.startsWith("/xmltv.php?username=demo&password=demo123") -> Buffer().write(gzip(xmltv))
                else -> Buffer().writeUtf8(when (request.requestUrl!!.queryParameter("action")) {
                    null -> """{"user_info":{"auth":1}}"""
                    "get_live_categories" -> """[{"category_id":"1","category_name":"Noticias"}]"""
                    "get_live_streams" -> """[{"stream_id":101,"name":"La 1","category_id":"1","epg_channel_id":"la1.es","tv_archive":1,"tv_archive_duration":"3"}]"""
                    else -> "[]"
                })
            })
        }
        DataHolder.playlist = PlaylistConfig("xtream", server.url("/").toString(), "demo", "demo123", null)
        val loaded = CountDownLatch(1)
        // loadHome fills DataHolder from the dispatcher's answers, so the group and channel below
        // come from the single category and single stream served.
        XtreamClient(DataHolder.playlist!!).loadHome { loaded.countDown() }
        assertTrue(loaded.await(10, TimeUnit.SECONDS))
        val group = GuideGroup.list(ctx).single()
        assertEquals("Noticias", group.title)
        val channel = DataHolder.liveByCategory.getValue(group.id).single()
        // The stream's tv_archive_duration arrives as the string "3" and is expected as
        // archiveDays 3.
        assertEquals(3, channel.archiveDays)
        // For the xtream playlist, playlistSource yields the xmltv.php URL that the dispatcher's
        // first branch serves.
        val source = EpgLoader.playlistSource(DataHolder.playlist, DataHolder.epgUrls)!!
        val data = load(listOf(channel), url = source.url)!!
        // The 9 March programme falls outside the default day, which leaves the two programmes of
        // 10 March.
        assertEquals(listOf("Telediario", "Informe"), data.programmesFor(channel).map { it.title })
        assertTrue(data.isComplete())
    }

    @Test
    fun channelsMatchByNormalizedEpgIdOnly() {
        // Two loads follow, so two copies are queued.
        serve(xmltv)
        serve(xmltv)
        val data = load(listOf(la1, cnn, noGuide))!!
        // The &amp; entity comes out decoded, and la1's "la1.es" matched the file's "La1.ES"
        // despite the difference in case.
        assertEquals("Noticias & más", data.programmesFor(la1).first().description)
        // cnn's "CNN.US" likewise matches the file's lower-case "cnn.us".
        assertEquals(listOf("CNN Morning"), data.programmesFor(cnn).map { it.title })
        assertTrue(data.programmesFor(noGuide).isEmpty())
        assertTrue(data.isComplete())
        // A channel whose EPG id the file lacks leaves the data incomplete: more sources are needed.
        assertFalse(load(listOf(la1, Channel("4", "Otro 2", null, "http://tv/4", null, epgId = "otro2.es")))!!.isComplete())
    }

    @Test
    fun timesKeepTheirOffsets() {
        serve(xmltv)
        val data = load(listOf(la1, cnn))!!
        val news = data.programmesFor(la1).first()
        // "20240310120000 +0100" is 11:00 UTC and its stop is one hour later, so the offset is
        // applied rather than dropped.
        assertEquals(t("2024-03-10T11:00:00Z") to t("2024-03-10T12:00:00Z"), news.start to news.end)
        // 08:00 at -0500 is 13:00 UTC.
        assertEquals(t("2024-03-10T13:00:00Z"), data.programmesFor(cnn).single().start)
    }

    @Test
    fun onlyTheWindowAskedForIsKept() {
        serve(xmltv)
        // [11:30, 12:00): the 11:00-12:00 programme overlaps it, the one starting at 12:00 does not.
        val data = load(listOf(la1, cnn), t("2024-03-10T11:30:00Z") to t("2024-03-10T12:00:00Z"))!!
        assertEquals(listOf("Telediario"), data.programmesFor(la1).map { it.title })
        // The cnn programme starts at 13:00 UTC, after the window ends.
        assertTrue(data.programmesFor(cnn).isEmpty())
    }

    @Test
    fun cutOffMalformedOrRefusedGuidesGiveNoResult() {
        val zipped = gzip(xmltv)
        // Four bad responses for four loads: half of a gzip stream, a title element that is never
        // closed, the XML with its last 40 bytes cut off, and the full XML behind a 404. Each load
        // is expected to deliver null.
        serve(zipped.copyOf(zipped.size / 2))
        serve("<tv><programme start=\"20240310120000\" stop=\"20240310130000\" channel=\"la1.es\"><title>X</programme></tv>".toByteArray())
        serve(xmltv.copyOf(xmltv.size - 40))
        serve(xmltv, 404)
        repeat(4) { assertNull(load(listOf(la1))) }
    }

    @Test
    fun sourcesComeInTheGuidesOrder() {
        // The header declares a.xml.gz and the invalid "notaurl" in url-tvg, and b.xml with a
        // trailing slash in x-tvg-url.
        val m3u = M3uParser.parse("#EXTM3U url-tvg=\"http://epg.example/a.xml.gz, notaurl\" x-tvg-url=\"http://EPG.example/b.xml/\"\n")
        DataHolder.playlist = PlaylistConfig("m3u", null, null, null, "http://list.example/tv.m3u")
        DataHolder.epgUrls = m3u.epgUrls
        val playlist = DataHolder.playlist
        // With nothing stored under key "k", the first declared URL is chosen.
        assertEquals("http://epg.example/a.xml.gz", GuideCache.guideUrl(ctx, "k", playlist, m3u.epgUrls))
        LocalSecretStore.write(ctx, "epg_preferred:k", "http://mine.example/guide.xml")
        // A preferred URL stored under "epg_preferred:k" takes over from the declared ones.
        assertEquals("http://mine.example/guide.xml", GuideCache.guideUrl(ctx, "k", playlist, m3u.epgUrls))
        EpgLoader.saveSource(ctx, "k", EpgCandidate("http://epg.example/b.xml", null))
        // A source saved through EpgLoader.saveSource takes over in turn from the preferred one.
        assertEquals("http://epg.example/b.xml", GuideCache.guideUrl(ctx, "k", playlist, m3u.epgUrls))
        // Differences in scheme and host case, or a trailing slash, do not make two sources
        // differ; a null source never matches.
        assertTrue(EpgLoader.sameSource("HTTP://EPG.example/b.xml/", "http://epg.example/b.xml"))
        assertFalse(EpgLoader.sameSource(null, "http://epg.example/b.xml"))
        // Prefetch: the other valid declared URLs, none when no channel of the group has an EPG id.
        assertEquals(listOf("http://EPG.example/b.xml/"), EpgLoader.candidates("es", "Noticias", listOf(la1)).map { it.url })
        assertTrue(EpgLoader.candidates("es", "Noticias", listOf(noGuide)).isEmpty())
        // For xtream the source is built from the server URL and the credentials, with the space
        // in the password encoded as +.
        assertEquals("http://h.example/xmltv.php?username=u&password=p+1",
            EpgLoader.playlistSource(PlaylistConfig("xtream", "http://h.example/", "u", "p 1", null), null)!!.url)
    }

    @Test
    fun catchupUrlsForXtreamAndM3uChannels() {
        // Now is 12:30 UTC, half an hour after the 11:00-12:00 slot ends.
        val now = t("2024-03-10T12:30:00Z")
        val slot = Programme("x", t("2024-03-10T11:00:00Z"), t("2024-03-10T12:00:00Z"), "Telediario", null)
        val madrid = TimeZone.getTimeZone("Europe/Madrid")
        val xtream = PlaylistConfig("xtream", "http://h.example", "u", "p", null)
        val live = Channel("101", "Noticias", null, "http://h.example/live/u/p/101", "1", archiveDays = 2)
        // In the timeshift URL, 60 is the slot length in minutes. The start is written in the
        // given zone, so 11:00 UTC becomes 12-00 in Madrid, which is at +0100 on 10 March.
        assertEquals("http://h.example/timeshift/u/p/60/2024-03-10:12-00/101.ts", ArchiveLinks.catchupUrl(live, slot, now, xtream, madrid))
        // A slot that starts after now has no catch-up.
        assertNull(ArchiveLinks.catchupUrl(live, slot.copy(start = now + 60_000), now, xtream, madrid))
        // Three days later, the slot lies beyond the channel's two archive days.
        assertNull(ArchiveLinks.catchupUrl(live, slot, now + 3 * 86_400_000L, xtream, madrid))
        // A channel with zero archive days has no catch-up either.
        assertNull(ArchiveLinks.catchupUrl(live.copy(archiveDays = 0), slot, now, xtream, madrid))
        // The header sets catchup="shift" for one day. Channel a overrides this with its own
        // template and three days; channel b declares nothing.
        val m3u = M3uParser.parse("""#EXTM3U catchup="shift" catchup-days="1"
            #EXTINF:-1 tvg-id="a" catchup="default" catchup-source="http://cdn.example/a/{utc}-{duration:60}.m3u8?d={Y}{m}{d}" catchup-days="3",A
            http://cdn.example/a.m3u8
            #EXTINF:-1 tvg-id="b",B
            http://cdn.example/b.m3u8?x=1
            """).all
        val utc = TimeZone.getTimeZone("UTC")
        // {utc} is the slot start in epoch seconds, 1710068400 for 11:00 UTC. {duration:60} gives
        // 60 for the hour-long slot, and {Y}{m}{d} gives 20240310 in UTC.
        assertEquals("http://cdn.example/a/1710068400-60.m3u8?d=20240310", ArchiveLinks.catchupUrl(m3u[0], slot, now, null, utc))
        // Channel b falls back to the header's shift mode: utc is the slot start and lutc is now,
        // 12:30 UTC or 1710073800. Both are appended with & because the URL already has a query.
        assertEquals("http://cdn.example/b.m3u8?x=1&utc=1710068400&lutc=1710073800", ArchiveLinks.catchupUrl(m3u[1], slot, now, null, utc))
    }

    @Test
    fun guideSearchFindsTitlesIgnoringCaseAndAccentsUpToTheLimit() {
        // One guide fetch is needed per search below.
        repeat(3) { serve(xmltv) }
        fun search(query: String, limit: Int): List<Programme>? {
            val done = CountDownLatch(1)
            var out: List<Programme>? = null
            // Searches the titles of the whole test day and delivers at most limit matches.
            GuideCache.search(EpgLoader.open(server.url("/").toString()), day.first, day.second, query, null, null, { out = it; done.countDown() }, limit)
            assertTrue(done.await(10, TimeUnit.SECONDS))
            return out
        }
        // "IN" matches Informe at 12:00 UTC and the cnn programme at 13:00 UTC, listed in start
        // order. Telediario contains no "in", and the 9 March programme lies outside the day.
        assertEquals(listOf("Informe", "CNN Morning"), search("IN", 10)!!.map { it.title })
        assertEquals(listOf("Informe"), search("in", 1)!!.map { it.title })
        // The accent in the query does not stop it from matching Telediario.
        assertEquals(listOf("Telediario"), search("TELEDIÁRIO", 10)!!.map { it.title })
    }

    @Test
    fun expiredCacheEntriesGoAndTheCacheCountsProgrammes() {
        serve(xmltv)
        val data = load(listOf(la1, cnn))!!
        fun entry(expiresAt: Long) = GuideCacheEntry(data, expiresAt, 0, 1, emptySet(), 0, null, 0, 0, "k", 0)
        val cache = GuideLruCache(6, 1)
        // This entry has already expired against the elapsed-real-time clock, while "new" has 30
        // minutes left.
        cache.put("old", entry(SystemClock.elapsedRealtime() - 1))
        cache.put("new", entry(SystemClock.elapsedRealtime() + 1_800_000))
        // finish is expected to drop the expired entry and keep the live one.
        CacheCleaner(cache).finish()
        assertEquals(setOf("new"), cache.snapshot().keys)
        // Three programmes each: two fill the budget of 6, a third pushes the eldest out.
        cache.put("more", entry(SystemClock.elapsedRealtime() + 1_800_000))
        assertEquals(setOf("new", "more"), cache.snapshot().keys)
        cache.put("third", entry(SystemClock.elapsedRealtime() + 1_800_000))
        assertEquals(setOf("more", "third"), cache.snapshot().keys)
    }
}
