/*
 * Builds the home screen from the playlist held in DataHolder, restoring it from Prefs or sending
 * the user to activation when none is saved. loadContent drives every load: it bumps
 * loadGeneration, cancels earlier work, clears content and arms a slow-load timer, then asks the
 * Xtream client or downloads and parses the M3U URL. Each callback checks the generation it
 * captured, so only the latest load reaches showRows or showError, and both of those cancel the
 * timer and set the DNS buttons. showRows turns DataHolder's lists into RecyclerView rows and a
 * horizontal tab strip that open other activities. onDestroy bumps the generation and cancels
 * pending work so late results are dropped.
 */
package com.torverix.popplayer

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import okhttp3.Call

/**
 * Pantalla principal: biblioteca del dispositivo.
 */
class HomeActivity : AppCompatActivity() {

    /**
     * Looked up in onCreate, so any method touching these views must run after that and on the
     * main thread.
     */
    private lateinit var rv: RecyclerView
    private lateinit var tvStatus: TextView
    private lateinit var tvWarning: TextView
    private lateinit var progress: ProgressBar
    private lateinit var btnRetry: Button
    private lateinit var btnDnsMode: Button
    private lateinit var btnDnsHelp: Button
    private lateinit var sectionNav: LinearLayout
    // Cada carga nueva invalida los resultados de las anteriores.
    private var loadGeneration = 0
    /**
     * The in-flight M3U download, replaced by each new load and cancelled by loadContent and
     * onDestroy.
     */
    private var m3uCall: Call? = null
    /**
     * Kept so loadContent, showRows, showError and onDestroy can remove the pending slow-load
     * timer.
     */
    private var slowLoadRunnable: Runnable? = null
    /**
     * Bound to the main looper so posted work and the timer run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * One home-screen entry; action runs when its row is clicked.
     */
    data class Row(val title: String, val subtitle: String, val action: () -> Unit)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // Configured before loadContent below can issue any request.
        ApiClient.configureDns(this)

        rv = findViewById(R.id.rvRows)
        tvStatus = findViewById(R.id.tvStatus)
        tvWarning = findViewById(R.id.tvWarning)
        progress = findViewById(R.id.progress)
        btnRetry = findViewById(R.id.btnRetry)
        btnDnsMode = findViewById(R.id.btnDnsMode)
        btnDnsHelp = findViewById(R.id.btnDnsHelp)
        sectionNav = findViewById(R.id.sectionNav)
        btnDnsMode.setOnClickListener { toggleDnsModeAndRetry() }
        btnDnsHelp.setOnClickListener { DnsFallbackDialogs.showHelp(this) }
        rv.layoutManager = LinearLayoutManager(this)
        btnRetry.setOnClickListener { loadContent() }

        // After a process restart DataHolder is empty, so the saved playlist is reloaded; with
        // none saved the user goes to activation and this activity ends before touching anything
        // else.
        if (DataHolder.playlist == null) {
            val p = Prefs.loadPlaylist(this)
            if (p == null) {
                startActivity(Intent(this, ActivationActivity::class.java)); finish(); return
            }
            DataHolder.playlist = p
            DataHolder.deviceName = Prefs.deviceName(this)
            // Only "xtream" playlists get a client; for any other type xtream stays null and
            // loadContent takes the M3U path.
            DataHolder.xtream = if (p.type == "xtream") XtreamClient(p) else null
        }

        val deviceName = DataHolder.deviceName
        findViewById<TextView>(R.id.tvHeader).text =
            if (deviceName.isNotEmpty()) "LockAllNotes Player · $deviceName" else "LockAllNotes Player"
        findViewById<TextView>(R.id.tvWelcome).text =
            if (deviceName.isNotEmpty()) "Hola, $deviceName" else "Tu biblioteca está lista"
        // With no channels loaded this retries the load rather than opening an empty list.
        findViewById<Button>(R.id.btnQuickLive).setOnClickListener {
            if (DataHolder.allLive.isEmpty()) loadContent()
            else openChannels("all", null, "Todos los canales")
        }
        updateWarnings()
        // The flag is cleared before use so a recreated activity does not import again; the import
        // is posted so it runs after onCreate returns.
        if (DataHolder.oneTimePlaylistImport) {
            DataHolder.oneTimePlaylistImport = false
            handler.post { loadImportedM3u() }
            return
        }
        // A recreated xtream screen with no channels reloads through the existing client without
        // clearing content, showing progress or arming the timer; with no client it falls back to
        // loadContent.
        if (DataHolder.playlist?.type == "xtream" && DataHolder.allLive.isEmpty() && savedInstanceState != null) {
            handler.post {
                // The captured generation lets handleXtreamResult drop this result if a newer load
                // starts first.
                loadGeneration++; val attempt = loadGeneration
                val xtream = DataHolder.xtream
                if (xtream != null) xtream.loadHome { res -> handleXtreamResult(attempt, res) } else loadContent()
            }
            return
        }
        loadContent()
    }

    private fun loadImportedM3u() {
        // Prefers a freshly imported parse over localParsed; importedLocalParsed is nulled either
        // way so it is consumed only once.
        val parsed = DataHolder.importedLocalParsed ?: DataHolder.localParsed
        DataHolder.importedLocalParsed = null
        if (parsed != null && parsed.all.isNotEmpty()) {
            DataHolder.importedPlaylistUri = null
            DataHolder.localParsed = parsed
            applyParsed(parsed)
            showRows()
            // Opens the full list straight away, with the home rows left behind it.
            openChannels("all", null, "Todos los canales · ${parsed.all.size}")
        } else {
            showError("No se encontró la lista local. Vuelve a elegir el archivo M3U desde Activación.", allowDnsRetry = false)
        }
    }

    /**
     * Shared by onCreate, retry, the quick button, the settings dialog and the DNS toggle; each
     * call invalidates every earlier load.
     */
    private fun loadContent() {
        val p = DataHolder.playlist ?: return
        // If the generation was 3 it becomes 4, and any callback still holding 3 is ignored.
        val attempt = ++loadGeneration
        m3uCall?.cancel(); m3uCall = null
        DataHolder.xtream?.cancelPending()
        slowLoadRunnable?.let { handler.removeCallbacks(it) }
        slowLoadRunnable = null
        progress.visibility = View.VISIBLE; btnRetry.visibility = View.GONE
        syncDnsButton(false)
        // The adapter and shared content are cleared so stale rows never show while loading.
        tvStatus.text = "Cargando canales…"; rv.adapter = null; DataHolder.clearContent(); updateWarnings()
        // Si la carga sigue en curso tras el plazo, ofrece el DNS alternativo.
        val slow = Runnable {
            if (attempt == loadGeneration && progress.visibility == View.VISIBLE) syncDnsButton(true)
        }
        slowLoadRunnable = slow
        // After SLOW_LOAD_MS, if this is still the current load and the spinner is visible, the
        // DNS buttons appear.
        handler.postDelayed(slow, SLOW_LOAD_MS)

        if (p.type == "xtream") {
            // Reuses the stored client, or creates one and stores it for later loads.
            val client = DataHolder.xtream ?: XtreamClient(p).also { DataHolder.xtream = it }
            client.loadHome { res -> handleXtreamResult(attempt, res) }
        } else {
            val url = p.m3uUrl
            // With no URL, a parse already in memory is shown without any request; otherwise this
            // ends in an error where DNS cannot help.
            if (url.isNullOrEmpty()) {
                val local = DataHolder.localParsed
                if (local != null) { applyParsed(local); showRows() }
                else showError("La lista M3U no tiene URL.", allowDnsRetry = false)
                return
            }
            // The download is capped at ApiClient.MAX_M3U_BYTES; its result is handled inside
            // runOnUiThread so views are only touched on the main thread.
            m3uCall = ApiClient.get(url, ApiClient.MAX_M3U_BYTES) { res ->
                runOnUiThread {
                    // Results for an older generation, or for an activity that is closing, are
                    // discarded.
                    if (attempt != loadGeneration || isFinishing || isDestroyed) return@runOnUiThread
                    m3uCall = null
                    res.fold(
                        onSuccess = { body ->
                            val parsed = M3uParser.parse(body, url)
                            if (parsed.all.isEmpty()) showError("La lista M3U no contiene canales reproducibles.", allowDnsRetry = false)
                            else { applyParsed(parsed); showRows() }
                        },
                        onFailure = { e -> if (attempt == loadGeneration) showError("No se pudo descargar la lista M3U: ${e.message}") }
                    )
                }
            }
        }
    }

    /**
     * Copies the parsed M3U into the DataHolder fields that showRows reads.
     */
    private fun applyParsed(parsed: M3uParser.Parsed) {
        DataHolder.liveCategories = parsed.categories
        DataHolder.liveByCategory = parsed.byCategory
        DataHolder.allLive = parsed.all
        DataHolder.epgUrls = parsed.epgUrls
    }

    /**
     * Moves the client's callback to the UI thread and applies the same staleness check as the M3U
     * path; on success showRows renders whatever DataHolder now holds.
     */
    private fun handleXtreamResult(attempt: Int, result: Result<Unit>) {
        runOnUiThread {
            if (attempt != loadGeneration || isFinishing || isDestroyed) return@runOnUiThread
            result.fold(
                onSuccess = { showRows() },
                onFailure = { e -> showError("No se pudo cargar la lista: ${e.message}") }
            )
        }
    }

    /**
     * Rebuilds the banner from scratch on each call, so it always matches the current playlist and
     * contentWarning; an empty list hides it.
     */
    private fun updateWarnings() {
        val warnings = mutableListOf<String>()
        val p = DataHolder.playlist
        // The HTTP check uses host for xtream and m3uUrl for m3u; a null playlist or any other
        // type adds no warning.
        if (if (p?.type == "xtream") ApiClient.isInsecureProviderUrl(p.host)
            else if (p?.type == "m3u") ApiClient.isInsecureProviderUrl(p.m3uUrl) else false
        ) warnings += "⚠ Proveedor HTTP sin cifrar: tus credenciales pueden ser visibles en la red."
        DataHolder.contentWarning?.let { warnings += "⚠ $it" }
        tvWarning.text = warnings.joinToString("\n")
        tvWarning.visibility = if (warnings.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Ends a load in the failure state; allowDnsRetry defaults to true and is passed false where a
     * DNS change cannot help, such as a missing URL or an empty list.
     */
    private fun showError(msg: String, allowDnsRetry: Boolean = true) {
        slowLoadRunnable?.let { handler.removeCallbacks(it) }
        slowLoadRunnable = null
        progress.visibility = View.GONE; tvStatus.text = msg; btnRetry.visibility = View.VISIBLE
        syncDnsButton(allowDnsRetry)
        // Focus goes to retry so a D-pad user can act at once.
        updateWarnings(); btnRetry.requestFocus()
    }

    /**
     * Ends a load in the success state; rows are favorites first, then search, one per non-empty
     * category, movies, and series for xtream.
     */
    private fun showRows() {
        slowLoadRunnable?.let { handler.removeCallbacks(it) }
        slowLoadRunnable = null
        progress.visibility = View.GONE
        syncDnsButton(false)
        val rows = mutableListOf<Row>()
        // Read once and passed to the tab strip so both show the same count.
        val favoriteCount = Prefs.favorites(this).size

        findViewById<TextView>(R.id.tvLibrarySummary).text = buildString {
            append("${DataHolder.allLive.size} canales en directo")
            if (DataHolder.vod.isNotEmpty()) append(" · ${DataHolder.vod.size} películas")
            if (DataHolder.playlist?.type == "xtream") append(" · Series y guía TV disponibles")
        }
        findViewById<Button>(R.id.btnQuickLive).apply {
            text = "▶  Ver canales"
            visibility = if (DataHolder.allLive.isNotEmpty()) View.VISIBLE else View.GONE
        }
        rows += Row("⭐ Favoritos", "$favoriteCount canales guardados") { openChannels("fav", null, "Favoritos") }
        if (DataHolder.allLive.isNotEmpty()) {
            rows += Row(
                "🔍 Buscar canales",
                "Entre ${DataHolder.allLive.size} canales en directo",
            ) { openChannels("all", null, "Buscar canales") }
        }
        DataHolder.liveCategories.forEach { c ->
            val count = DataHolder.liveByCategory[c.id]?.size ?: 0
            // A category missing from liveByCategory counts as 0 and, like any empty one, gets no
            // row.
            if (count != 0) rows += Row("📺 ${c.name}", "Directo · $count canales") { openChannels("cat", c.id, c.name) }
        }
        if (DataHolder.vod.isNotEmpty())
            rows += Row("🎬 Películas", "${DataHolder.vod.size} películas") { openChannels("vod", null, "Películas") }
        if (DataHolder.playlist?.type == "xtream") {
            rows += Row("📚 Series", "Categorías, temporadas y episodios") {
                startActivity(Intent(this, SeriesActivity::class.java)
                    .putExtra("level", 0).putExtra("title", "Series"))
            }
        }
        buildSectionNavigation(favoriteCount)

        // The empty message appears only when both live channels and movies are empty.
        tvStatus.text = if (DataHolder.allLive.isEmpty() && DataHolder.vod.isEmpty())
            "La lista está vacía o no contiene canales." else ""
        updateWarnings()
        rv.adapter = RowAdapter(rows)
        // Posted so the first holder exists after layout before it takes focus.
        rv.post { (rv.findViewHolderForAdapterPosition(0))?.itemView?.requestFocus() }
    }

    /**
     * removeAllViews runs first so repeated showRows calls do not duplicate tabs; the guide and
     * settings tabs are always added.
     */
    private fun buildSectionNavigation(favoriteCount: Int) {
        sectionNav.removeAllViews()
        val items = mutableListOf<Pair<String, () -> Unit>>()
        // Opens the first category, else all channels, else does nothing.
        items += "DIRECTO" to {
            if (DataHolder.liveCategories.isNotEmpty()) {
                val first = DataHolder.liveCategories.first()
                openChannels("cat", first.id, first.name)
            } else if (DataHolder.allLive.isNotEmpty()) openChannels("all", null, "Todos los canales")
        }
        if (DataHolder.allLive.isNotEmpty()) items += "BUSCAR" to { openChannels("all", null, "Buscar canales") }
        items += "FAVORITOS ($favoriteCount)" to { openChannels("fav", null, "Favoritos") }
        if (DataHolder.vod.isNotEmpty()) items += "PELÍCULAS" to { openChannels("vod", null, "Películas") }
        if (DataHolder.playlist?.type == "xtream") items += "SERIES" to {
            startActivity(Intent(this, SeriesActivity::class.java)
                .putExtra("level", 0).putExtra("title", "Series"))
        }
        items += "GUÍA TV" to { startActivity(Intent(this, GuideActivity::class.java)) }
        items += "AJUSTES" to {
            AlertDialog.Builder(this)
                .setTitle("Ajustes")
                .setItems(arrayOf("Actualizar lista", "Ayuda de conexión")) { _, which ->
                    if (which == 0) loadContent() else DnsFallbackDialogs.showHelp(this)
                }
                .show()
        }
        items.forEachIndexed { index, item ->
            val button = Button(this).apply {
                text = item.first
                isFocusable = true
                isFocusableInTouchMode = true
                isAllCaps = false
                textSize = 14f
                setTextColor(0xFFE8EAED.toInt())
                setBackgroundResource(R.drawable.section_tab_bg)
                minHeight = dp(48)
                setPadding(dp(18), dp(8), dp(18), dp(8))
                setOnClickListener { item.second() }
                setOnFocusChangeListener { view, hasFocus ->
                    view.alpha = if (hasFocus) 1f else 0.78f
                }
                // Child positions equal list indexes because buttons are added in order after
                // clearing; pressing RIGHT on index 2 focuses child 3 if it exists, and at either
                // end false lets the system handle focus.
                setOnKeyListener { _, keyCode, event ->
                    if (event.action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                        val target = index + if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) 1 else -1
                        if (target in 0 until sectionNav.childCount) {
                            sectionNav.getChildAt(target).requestFocus(); true
                        } else false
                    } else false
                }
            }
            sectionNav.addView(button, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = dp(8) })
        }
    }

    /**
     * Truncates after scaling: at density 2.0, dp(18) is 36; at 1.5 it is 27.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * The buttons stay visible while special DNS is on so the user can switch back; the help
     * button always follows the mode button.
     */
    private fun syncDnsButton(showWhenUnavailable: Boolean) {
        val special = Prefs.specialDnsEnabled(this)
        btnDnsMode.visibility = if (special || showWhenUnavailable) View.VISIBLE else View.GONE
        btnDnsHelp.visibility = btnDnsMode.visibility
        btnDnsMode.text = if (special) "Volver al DNS habitual" else "Probar DNS alternativo"
    }

    /**
     * Switching off is immediate; switching on reloads only after the user confirms in the dialog.
     */
    private fun toggleDnsModeAndRetry() {
        if (Prefs.specialDnsEnabled(this)) {
            ApiClient.setSpecialDnsEnabled(this, false)
            loadContent()
        } else {
            DnsFallbackDialogs.askToEnable(this) {
                ApiClient.setSpecialDnsEnabled(this, true)
                loadContent()
            }
        }
    }

    /**
     * The generation is bumped first so callbacks already queued on the UI thread see a mismatch;
     * removeCallbacksAndMessages(null) also drops loads posted from onCreate.
     */
    override fun onDestroy() {
        loadGeneration++
        m3uCall?.cancel(); m3uCall = null
        DataHolder.xtream?.cancelPending()
        slowLoadRunnable?.let { handler.removeCallbacks(it) }
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * The category extra is added only when categoryId is not null.
     */
    private fun openChannels(mode: String, categoryId: String?, title: String) {
        startActivity(Intent(this, ChannelListActivity::class.java)
            .putExtra("mode", mode).apply { categoryId?.let { putExtra("category", it) } }
            .putExtra("title", title))
    }

    /**
     * Holds a fixed list; showRows replaces the whole adapter instead of updating it.
     */
    inner class RowAdapter(private val rows: List<Row>) :
        RecyclerView.Adapter<RowAdapter.Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_row, parent, false))
        override fun getItemCount() = rows.size
        override fun onBindViewHolder(holder: Holder, position: Int) {
            val row = rows[position]
            holder.title.text = row.title
            holder.subtitle.text = row.subtitle
            holder.itemView.setOnClickListener { row.action() }
            // D-pad LEFT from any row jumps to the first tab, when the strip has any.
            holder.itemView.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.action == KeyEvent.ACTION_DOWN && sectionNav.childCount > 0) {
                    sectionNav.getChildAt(0).requestFocus()
                    true
                } else false
            }
        }
        inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val title: TextView = v.findViewById(R.id.tvTitle)
            val subtitle: TextView = v.findViewById(R.id.tvSubtitle)
        }
    }

    /**
     * Ten seconds before a still-running load offers the alternative DNS.
     */
    companion object { private const val SLOW_LOAD_MS = 10_000L }
}
