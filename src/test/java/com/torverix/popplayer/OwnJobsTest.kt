/*
 * Runs the activation, home, channel list, series and player screens under Robolectric against a
 * MockWebServer, then checks the parsing, URL, DNS, EPG and retry rules those screens use. Each
 * test either queues ordered HTTP answers with answer() or routes answers by Xtream action with
 * provider(). It then starts an activity through start() and polls until() so that network
 * callbacks reach the main looper before it asserts. reset() runs before every test: it clears the
 * shared DataHolder content and points the backend at this test's server. stop() shuts that server
 * down afterwards. The top-level helpers at the end find views and text by id on either an
 * activity or a row view.
 */
package com.torverix.popplayer

import android.app.Activity
import android.content.*
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.C
import androidx.recyclerview.widget.RecyclerView
import java.net.*
import java.time.Duration
import okhttp3.mockwebserver.*
import okio.Buffer
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

/** Jobs 1-8 of the program's own screens as Android starts them, then the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class OwnJobsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    // The server starts as the field is built, so base can read its port on the next line. JUnit
    // builds a new instance for each test, so each test gets its own server and its own queue.
    private val server = MockWebServer().apply { start() }
    private val base = "http://127.0.0.1:${server.port}"
    // Xtream playlist on the mock server with user u and password p, so stream URLs come out as
    // base/live/u/p/<id>, base/movie/u/p/<id>.<ext> and similar.
    private val xtream = PlaylistConfig("xtream", base, "u", "p", null)

    @Before fun reset() {
        DataHolder.playlist = null; DataHolder.xtream = null; DataHolder.clearContent()
        // Points ApiClient at this test's server and then sets its DNS from this test's
        // preferences.
        Prefs.setBackendUrl(ctx, base); ApiClient.configureDns(ctx)
    }

    @After fun stop() = server.shutdown()

    @Test fun job1_activationShowsPendingPlanAndCopiesKey() {
        answer(200, """{"status":"pending","plan":"annual","expires_at":"2030-01-31T10:00:00Z"}""")
        val a = start(ActivationActivity::class.java)
        // The status request runs off the main thread, so the test waits for the text rather than
        // reading it right after start.
        until { text(a, R.id.tvStatus) == "Pendiente de activación" }
        assertTrue(text(a, R.id.tvPlan).startsWith("Plan: Anual · caduca el 31 de enero de 2030"))
        // The launch request must carry the device code and the device key as the JSON fields code
        // and key.
        val sent = JSONObject(server.takeRequest().body.readUtf8())
        assertEquals(listOf(DeviceInfo.code(ctx), Prefs.deviceKey(ctx)), listOf(sent["code"], sent["key"]))
        click(a, R.id.btnCopyKey)
        val clip = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(Prefs.deviceKey(ctx), "" + clip.getItemAt(0).text)
    }

    @Test fun job2_backendSettingKeepsHttpsOrLoopbackOnly() {
        // Starts on a loopback port other than the server's, so the queued not_configured answer
        // is only served once the dialog has switched the backend to base.
        Prefs.setBackendUrl(ctx, "http://127.0.0.1:9")
        answer(200, """{"status":"not_configured"}""")
        val a = start(ActivationActivity::class.java)
        // A plain-http public host must be refused and the previous URL kept, while loopback http
        // on base is accepted.
        for (url in listOf("http://example.com", base)) {
            click(a, R.id.btnSettings)
            (dialog().findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText(url)
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            assertEquals(if (url == base) base else "http://127.0.0.1:9", Prefs.backendUrl(ctx))
        }
        until { text(a, R.id.tvStatus) == "Sin lista asignada" }
    }

    @Test fun job3_localM3uImportOpensHomeThenChannels() {
        // One EXTINF entry with a logo and a group; pick() feeds it in through the document picker
        // result.
        val a = pick("#EXTINF:-1 tvg-logo=\"http://l/1.png\" group-title=\"Cine\",Uno\nhttp://h/1.ts".toByteArray())
        // A successful import finishes the activation screen and records an intent for
        // HomeActivity, which the next line launches.
        until { a.isFinishing }
        val home = start(HomeActivity::class.java, i = shadowOf(a).nextStartedActivity)
        idle()
        // With a local list, Home opens the channel list straight away in mode all.
        assertEquals("all", shadowOf(home).nextStartedActivity.getStringExtra("mode"))
        val ch = DataHolder.allLive.single()
        // The group-title value becomes the channel's categoryId.
        assertEquals(listOf("Uno", "http://l/1.png", "http://h/1.ts", "Cine"), listOf(ch.name, ch.logo, ch.streamUrl, ch.categoryId))
    }

    @Test fun job4_alternativeDnsFromActivationErrorReachesBackend() {
        // Two answers in order: the launch request gets 500, and the request made after switching
        // DNS gets 403 invalid_key.
        answer(500, ""); answer(403, """{"status":"invalid_key"}""")
        val a = start(ActivationActivity::class.java)
        until { text(a, R.id.tvDetail).contains("HTTP 500") }
        // Switching DNS mode asks for confirmation, then retries the status request through the
        // other resolver.
        click(a, R.id.btnDnsMode)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { text(a, R.id.tvStatus) == "Clave no válida" }
        assertTrue(Prefs.specialDnsEnabled(ctx) && ApiClient.http.dns is SpecialDnsResolver)
        assertEquals("Volver al DNS habitual", text(a, R.id.btnDnsMode))
        click(a, R.id.btnDnsHelp)
        assertTrue(dialog().findViewById<TextView>(android.R.id.message)!!.text.contains("• 203.0.113.10\n• 203.0.113.11"))
    }

    @Test fun job5_homeRestoresSavedXtreamPlaylistAndShowsRows() {
        // Overrides only get_vod_streams; every other action keeps the defaults from provider().
        provider("get_vod_streams" to """[{"stream_id":7,"name":"Peli","container_extension":"mkv"}]""")
        Prefs.savePlaylist(ctx, "Salón", xtream)
        val a = start(HomeActivity::class.java)
        // Six rows: favourites, search, one row per live category from provider() (Noticias,
        // Deportes), movies and series.
        until { rows(a, R.id.rvRows).size == 6 }
        assertEquals("LockAllNotes Player · Salón", text(a, R.id.tvHeader))
        assertEquals(listOf("⭐ Favoritos", "🔍 Buscar canales", "📺 Noticias", "📺 Deportes", "🎬 Películas", "📚 Series"),
            rows(a, R.id.rvRows).map { text(it, R.id.tvTitle) })
        // Row 4 is the movies row.
        rows(a, R.id.rvRows)[4].performClick()
        assertEquals("vod", shadowOf(a).nextStartedActivity.getStringExtra("mode"))
        // VOD URLs are base/movie/user/password/stream_id.container_extension, so stream 7 with
        // mkv gives $base/movie/u/p/7.mkv.
        assertEquals("$base/movie/u/p/7.mkv", DataHolder.vod.single().streamUrl)
    }

    @Test fun job6_channelListShowsNowNextStarsAndSearches() {
        provider()
        DataHolder.playlist = xtream; DataHolder.xtream = XtreamClient(xtream)
        // loadHome fills DataHolder asynchronously, and provider() serves three live streams.
        DataHolder.xtream!!.loadHome { }
        until { DataHolder.allLive.size == 3 }
        // provider() gives category_id = index/2 + 1. N24 (index 0) and Economía (1) fall in
        // category 1, and Motor (2) falls in category 2.
        val a = start(ChannelListActivity::class.java, "mode" to "cat", "category" to "1")
        // The EPG line only shows once the short EPG answer has come back.
        until { view(rows(a, R.id.rvChannels)[0], R.id.tvEpg).isShown }
        val row = rows(a, R.id.rvChannels)
        assertEquals(listOf("N24", "Economía"), row.map { text(it, R.id.tvName) })
        // Telediario runs from now-600 to now+1200, so it is current. El tiempo starts at
        // now+1200, so it is next.
        assertEquals("Ahora: Telediario  ·  Después: El tiempo", text(row[0], R.id.tvEpg))
        click(row[0], R.id.tvStar)
        // The favourite is stored under the stream URL, here stream 1 with no extension.
        assertEquals("★" to true, text(row[0], R.id.tvStar) to Prefs.isFavorite(ctx, "$base/live/u/p/1"))
        // A leading space and lower case still match Economía, which leaves a single row.
        a.findViewById<EditText>(R.id.etSearch).setText(" econ")
        rows(a, R.id.rvChannels).single().performClick()
        // Economía is stream_id 2.
        assertEquals("$base/live/u/p/2", shadowOf(a).nextStartedActivity.getStringExtra("url"))
    }

    @Test fun job7_seriesCategoriesSeriesEpisodesPlayer() {
        provider()
        DataHolder.xtream = XtreamClient(xtream)
        var next = Intent(ctx, SeriesActivity::class.java)
        // Each pass opens the next level from the intent recorded by the previous click: the
        // category Drama, then the series La casa, then its first episode row.
        for (name in listOf("Drama", "La casa", "T1 · E1 — Llegada")) {
            val a = start(SeriesActivity::class.java, i = next)
            until { rows(a, R.id.rvItems).isNotEmpty() }
            // get_series_info lists episode 2 before episode 1, yet the first row must be E1, so
            // episodes are expected in episode-number order.
            assertEquals(name, text(rows(a, R.id.rvItems)[0], R.id.tvName))
            rows(a, R.id.rvItems)[0].performClick()
            next = shadowOf(a).nextStartedActivity
        }
        assertEquals(PlayerActivity::class.java.name to "$base/series/u/p/9101.mp4", next.component!!.className to next.getStringExtra("url"))
    }

    @Test fun job8_playerShowsErrorBoxAndRetries() {
        // Two 404 answers: one for the first play and one for the manual retry.
        answer(404, ""); answer(404, "")
        val a = start(PlayerActivity::class.java, "url" to "$base/live/u/p/1.ts")
        until { view(a, R.id.errorBox).isShown }
        assertTrue(text(a, R.id.tvError).startsWith("Error de reproducción (ERROR_CODE_IO_BAD_HTTP_STATUS)"))
        // retryDelayMs gives TIME_UNSET for 404, so the player makes no automatic retry and only
        // one request is seen.
        assertEquals(1, server.requestCount)
        click(a, R.id.btnRetry)
        until { server.requestCount == 2 && view(a, R.id.errorBox).isShown }
    }

    @Test fun configStatesAndPlanText() {
        val answers = listOf(403 to """"expired","plan":"quarterly","expires_at":"2024-03-05T08:00:00.000Z"""",
            200 to """"pending","plan":"lifetime","expires_at":"2030-01-01T00:00:00Z"""", 200 to "\"pending\"",
            200 to "\"not_configured\"", 200 to "\"ok\"")
        answers.forEach { answer(it.first, """{"status":${it.second}}""") }
        val a = start(ActivationActivity::class.java)
        val seen = answers.indices.map { i ->
            if (i > 0) click(a, R.id.btnRetry)
            until { server.requestCount == i + 1 && text(a, R.id.tvStatus).isNotEmpty() }
            // tvStatus is cleared after reading, so the next until() waits for new text and
            // doesn't accept the previous status.
            val status = text(a, R.id.tvStatus).also { a.findViewById<TextView>(R.id.tvStatus).text = "" }
            // For a status starting with Sin conexión, the reason in parentheses in tvDetail is
            // kept. The plain ok answer ends up here as Respuesta no válida del servidor.
            if (status.startsWith("Sin conexión")) text(a, R.id.tvDetail).substringAfter("(").substringBefore(")")
            else status + " | " + text(a, R.id.tvPlan).substringBefore("\n")
        }
        // Pending with no plan and not_configured both show the 15-day trial line, and lifetime
        // shows no expiry.
        assertEquals(listOf("Activación caducada | Plan: Tres meses · caduca el 5 de marzo de 2024",
            "Pendiente de activación | Plan: Lifetime (sin caducidad)", "Pendiente de activación | Plan: Prueba gratuita de 15 días",
            "Sin lista asignada | Plan: Prueba gratuita de 15 días", "Respuesta no válida del servidor"), seen)
    }

    @Test fun backendUrlMustBeHttpsOrLoopbackHttp() {
        val ok = listOf("https://a.example:8443/b/", "http://127.0.0.1:8480", "http://localhost", "http://[::1]")
        // Rejected cases: http to any non-loopback host, including a private 10.x address, user
        // info, a query, a fragment, and no scheme.
        val bad = listOf("http://a.example", "http://10.0.0.2", "https://u:p@a.example", "https://a.example/?q", "https://a.example/#f", "a.example")
        // The filter must keep exactly the ok list, in order.
        assertEquals(ok, (ok + bad).filter(ApiClient::isSecureBackendUrl))
        assertThrows(IllegalArgumentException::class.java) { Prefs.setBackendUrl(ctx, "http://a.example") }
        // The refused set leaves the value written in reset() unchanged.
        assertEquals(base, Prefs.backendUrl(ctx))
    }

    @Test fun m3uDownloadsAndImportsStopPastEightMegabytes() {
        // 8 × 1024 × 1024 = 8,388,608 bytes; exactly that many is read in full.
        val limit = 8 * 1024 * 1024
        assertEquals(limit, ApiClient.readLimited(ByteArray(limit).inputStream(), ApiClient.MAX_M3U_BYTES).length)
        answer(200, Buffer().write(ByteArray(limit + 1)))
        // The same limit+1 body is sent twice: once with a declared length and once chunked in
        // 1,048,576-byte pieces. The limit must hold in both cases.
        server.enqueue(MockResponse().setChunkedBody(Buffer().write(ByteArray(limit + 1)), 1 shl 20))
        repeat(2) {
            var r: Result<String>? = null
            ApiClient.get(base, ApiClient.MAX_M3U_BYTES) { r = it }
            until { r != null }
            assertEquals("Respuesta demasiado grande", r!!.exceptionOrNull()!!.message)
        }
        // A local import of limit+1 bytes must be refused with a toast.
        pick(ByteArray(limit + 1))
        until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("No se pudo leer la lista: La lista supera el límite de 8 MB.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun m3uGroupsLogosNamesAndRelativeUrls() {
        // Covers tvg-name standing in for an empty title, a padded logo, a comma inside a quoted
        // group, #EXTGRP before and after #EXTINF, and relative URLs.
        val text = "#EXTM3U\n#EXTINF:-1 tvg-name=\"Uno\" tvg-logo=\" http://l/1.png \" group-title=\"Cine, 2\",\nhls/1.m3u8\n" +
            "#EXTGRP:Deportes\n#EXTINF:-1,Dos\n/2.ts\n#EXTINF:-1 group-title=\"Noticias\",Tres\n#EXTGRP:Otros\nrtmp://h/3\n#EXTINF:-1,Cuatro\n4.ts"
        val web = M3uParser.parse(text, "https://p.example/m/all.m3u")
        // Tres's #EXTGRP:Otros after its group-title wins. Cuatro has no group of its own and
        // keeps Otros.
        assertEquals(listOf("Uno|Cine, 2|http://l/1.png", "Dos|Deportes|null", "Tres|Otros|null", "Cuatro|Otros|null"),
            web.all.map { "${it.name}|${it.categoryId}|${it.logo}" })
        assertEquals(listOf("https://p.example/m/hls/1.m3u8", "https://p.example/2.ts", "rtmp://h/3", "https://p.example/m/4.ts"),
            web.all.map { it.streamUrl })
        val local = M3uParser.parse(text, "content://docs/all.m3u")
        assertEquals(listOf(false, true), listOf(web, local).map(M3uParser::hasUnresolvedLocalReferences))
    }

    @Test fun xtreamRejectedCredentialsFailTheLoad() {
        answer(200, """{"user_info":{"auth":0}}""")
        assertEquals("El proveedor rechazó el usuario/contraseña", loadHome().exceptionOrNull()!!.message)
        // Only the auth request is made, because the load stops at the rejection.
        assertEquals(1, server.requestCount)
    }

    @Test fun xtreamToleratesCategoryAndVodFailures() {
        // Answers follow the request order: auth (with "1" given as a string), categories failing
        // with 500, live streams, then VOD that isn't JSON.
        answer(200, """{"user_info":{"auth":"1"}}"""); answer(500, "")
        answer(200, """[{"stream_id":5,"name":"Uno","category_id":"9"},{"stream_id":6,"name":"Dos"}]"""); answer(200, "no json")
        assertTrue(loadHome().isSuccess)
        // A stream without category_id is grouped under the empty key.
        assertEquals(listOf("Uno", "Dos") to setOf("9", ""), DataHolder.allLive.map { it.name } to DataHolder.liveByCategory.keys)
        assertTrue(DataHolder.liveCategories.isEmpty() && DataHolder.vod.isEmpty())
        assertEquals("No se pudieron cargar las categorías; usa «Todos los canales». Las películas no están disponibles ahora.", DataHolder.contentWarning)
    }

    @Test fun favouritesAreKeyedByStreamUrl() {
        val a = Channel("1", "Uno", null, "http://p/1", "c")
        assertTrue(Prefs.toggleFavorite(ctx, a))
        // The same URL with a different id, name and logo counts as the same favourite, so this
        // call removes it.
        assertFalse(Prefs.toggleFavorite(ctx, Channel("2", "Otro", "http://l.png", "http://p/1", null)))
        assertTrue(Prefs.toggleFavorite(ctx, a.copy(streamUrl = "http://p/2")))
        assertEquals(listOf("http://p/2"), Prefs.favorites(ctx).map { it.streamUrl })
    }

    @Test fun shortEpgPicksNowAndNext() {
        val now = System.currentTimeMillis() / 1000
        // Titles are Base64, start_timestamp is a number, and stop_timestamp is a quoted string.
        fun l(t: String, start: Long, stop: Long) = """{"title":"${b64(t)}","start_timestamp":$start,"stop_timestamp":"$stop"}"""
        val past = l("Antes", now - 7200, now - 3600)
        // Three cases: a current listing followed by later ones, only a future listing, and a
        // listing whose start is 0.
        val got = listOf(listOf(past, l("Ahora", now - 60, now + 60), l("Luego", now + 60, now + 600), l("Más", now + 600, now + 900)),
            listOf(past, l("Mañana", now + 3600, now + 7200)), listOf(past, l("Cero", 0, now + 60))).map {
            answer(200, """{"epg_listings":$it}""")
            var r: Array<EpgNowNext?>? = null
            XtreamClient(xtream).loadShortEpg("5") { e -> r = arrayOf(e) }
            until { r != null }
            r!![0]
        }
        // Next is the first listing after the current one. With nothing current, now is null. The
        // start-0 case gives no result at all.
        assertEquals(listOf(EpgNowNext("Ahora", "Luego"), EpgNowNext(null, "Mañana"), null), got)
    }

    @Test fun alternativeDnsAsksServersInOrderAndSkipsLiterals() {
        val asked = mutableListOf<String>()
        val dns = SpecialDnsResolver { host, server, type ->
            asked += "$host@$server/$type"
            if (host != "p.example" || type == 28 && server != "127.0.0.1") emptyList()
            else if (type == 1 && server == "127.0.0.1") throw java.io.IOException()
            else listOf(InetAddress.getByName(if (type == 1) "10.1.2.3" else "::5"))
        }
        // The name is trimmed, lower-cased and loses its trailing dot, and the IPv4 result comes
        // before the IPv6 one.
        assertEquals(listOf("10.1.2.3", "0:0:0:0:0:0:0:5"), dns.lookup(" P.Example. ").map { it.hostAddress })
        assertEquals(listOf("p.example@127.0.0.1/1", "p.example@127.0.0.2/1", "p.example@127.0.0.1/28"), asked)
        // Literal addresses come back without any query being made.
        assertEquals(listOf("192.168.1.20", "0:0:0:0:0:0:0:1"), listOf("192.168.1.20", "::1").map { dns.lookup(it)[0].hostAddress })
        for (h in listOf("300.1.1.1", "none.example")) assertThrows(UnknownHostException::class.java) { dns.lookup(h) }
        // The two failing names together add four queries to the first three.
        assertEquals(7, asked.size)
    }

    @Test fun playerRetriesConnectionAndServerErrorsWithCappedBackoff() {
        // The delay starts at 1000 ms and doubles with each attempt, capped at 15000, for no
        // status (a connection error), 5xx, 408 and 429. Attempt 5 would be 16000, so it is capped
        // to 15000. A 404 or 403 gets no retry.
        val delays = listOf(null to 1, 500 to 2, 503 to 3, 408 to 4, 429 to 5, 502 to 9, 404 to 1, 403 to 2)
            .map { PlayerRetryPolicy.retryDelayMs(it.first, it.second) }
        assertEquals(listOf(1000L, 2000L, 4000L, 8000L, 15000L, 15000L, C.TIME_UNSET, C.TIME_UNSET), delays)
    }

    // A Buffer is sent as raw bytes; anything else is sent as its string form.
    private fun answer(code: Int, body: Any) =
        server.enqueue(MockResponse().setResponseCode(code).apply { if (body is Buffer) setBody(body) else setBody("$body") })

    // Extras are added to the given intent, which lets a test launch an activity from an intent
    // that another activity recorded.
    private fun <T : Activity> start(c: Class<T>, vararg extras: Pair<String, String>, i: Intent = Intent(ctx, c)) =
        Robolectric.buildActivity(c, i.apply { extras.forEach { putExtra(it.first, it.second) } }).setup().get()
    private fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP)

    private fun pick(bytes: ByteArray): ActivationActivity {
        // Keeps the launch request on a port other than the server's, so it takes none of the
        // test's queued answers.
        Prefs.setBackendUrl(ctx, "http://127.0.0.1:9")
        val uri = Uri.parse("content://docs/lista.m3u")
        // The picked URI reads these bytes through the shadow content resolver.
        shadowOf(ctx.contentResolver).registerInputStream(uri, bytes.inputStream())
        val a = start(ActivationActivity::class.java)
        click(a, R.id.btnTryPlaylist)
        val req = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.action)
        // Delivers the chosen document as the picker's result, which starts the import.
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, Intent().setData(uri))
        return a
    }

    private fun loadHome(): Result<Unit> {
        var r: Result<Unit>? = null
        XtreamClient(xtream).loadHome { r = it }
        until { r != null }
        return r!!
    }

    private fun provider(vararg over: Pair<String, String>) {
        val now = System.currentTimeMillis() / 1000
        fun epg(t: String, s: Long) = """{"title":"${b64(t)}","start_timestamp":$s,"stop_timestamp":${s + 1800}}"""
        fun list(vararg n: String) = n.mapIndexed { i, s -> """{"stream_id":${i + 1},"name":"$s","category_id":${i / 2 + 1}}""" }
        // Answers are keyed by the action query parameter. The auth request has no action and maps
        // to the empty key. Pairs in over replace defaults that have the same key.
        val answers = mapOf("" to """{"user_info":{"auth":1}}""", "get_vod_streams" to "[]",
            "get_live_categories" to """[{"category_id":1,"category_name":"Noticias"},{"category_id":2,"category_name":"Deportes"}]""",
            "get_live_streams" to "${list("N24", "Economía", "Motor")}",
            "get_short_epg" to """{"epg_listings":[${epg("Telediario", now - 600)},${epg("El tiempo", now + 1200)}]}""",
            "get_series_categories" to """[{"category_id":5,"category_name":"Drama"}]""",
            "get_series" to """[{"series_id":91,"name":"La casa","category_id":5}]""",
            "get_series_info" to """{"episodes":{"1":[{"id":9102,"episode_num":2},{"id":9101,"episode_num":1,"title":"Llegada"}]}}""") + over
        // The dispatcher answers every request by its action, so request order doesn't matter
        // here, unlike with answer().
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(answers[request.requestUrl!!.queryParameter("action") ?: ""]!!)
        }
    }
}

/**
 * Accepts either an activity or a row view, so one helper serves whole screens and list rows.
 */
private fun view(v: Any, id: Int): View = if (v is Activity) v.findViewById(id) else (v as View).findViewById(id)
private fun click(v: Any, id: Int) = view(v, id).performClick()
private fun text(v: Any, id: Int) = (view(v, id) as TextView).text.toString()
private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
private fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper, its clock going on as on a device, until [cond] holds. */
private fun until(cond: () -> Boolean) {
    // Fails the test after 10 s of wall time.
    val end = System.currentTimeMillis() + 10_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Advances the looper clock by 20 ms so timers posted to the main looper fire, and sleeps
        // 20 ms of real time so network threads can answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20)
    }
}

private fun rows(a: Activity, id: Int): List<View> = a.findViewById<RecyclerView>(id).run {
    // Measuring and laying out at a fixed 1080×4000 makes the RecyclerView bind its children. Only
    // attached rows are returned.
    measure(View.MeasureSpec.makeMeasureSpec(1080, 1 shl 30), View.MeasureSpec.makeMeasureSpec(4000, 1 shl 30))
    layout(0, 0, 1080, 4000)
    (0 until childCount).map(::getChildAt)
}
