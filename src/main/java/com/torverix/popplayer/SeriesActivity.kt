/*
 * Shows one level of a series browser per activity instance. The level extra picks what is shown:
 * the categories, the series of one category (or of a catalogue search), or the episodes of one
 * series. Every level loads from DataHolder.xtream through a callback, then hands the result to
 * showItems or showStatus. A row's click starts a new SeriesActivity one level deeper, or
 * PlayerActivity for an episode, so the back stack holds one activity per level.
 */
package com.torverix.popplayer

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

/**
 * Navegación de series estilo Xtream: Categoría → Serie → Episodio → reproducir.
 * Usa un adaptador simple. Cada nivel se abre como una nueva Activity.
 *
 * Niveles (extra "level"):
 *   0 = categorías de series
 *   1 = series de una categoría  (extra "category")
 *   2 = episodios de una serie   (extra "series_id")
 */
class SeriesActivity : AppCompatActivity() {

    private lateinit var rv: RecyclerView
    private lateinit var tvStatus: TextView
    private lateinit var progress: ProgressBar
    /**
     * Set in onDestroy and checked by every load callback, because a load can finish after the
     * activity is gone, and its views must not be touched then.
     */
    private var destroyed = false

    companion object {
        const val EXTRA_LEVEL = "level"
        const val EXTRA_CATEGORY = "category"
        const val EXTRA_SERIES_ID = "series_id"
        const val EXTRA_TITLE = "title"

        const val LEVEL_CATEGORIES = 0
        const val LEVEL_SERIES = 1
        const val LEVEL_EPISODES = 2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series)

        rv = findViewById(R.id.rvItems)
        tvStatus = findViewById(R.id.tvStatus)
        progress = findViewById(R.id.progress)
        rv.layoutManager = LinearLayoutManager(this)

        findViewById<TextView>(R.id.tvTitle).text = intent.getStringExtra(EXTRA_TITLE) ?: "Series"

        // When DataHolder.xtream is null, only the message is shown and no load starts, so the
        // list stays empty.
        val xc = DataHolder.xtream
        if (xc == null) {
            showStatus("Las series solo están disponibles con listas Xtream.")
            return
        }

        // If the level extra is missing, the categories level is shown. Any value other than 0 or
        // 1 falls through to the episodes branch.
        when (intent.getIntExtra(EXTRA_LEVEL, LEVEL_CATEGORIES)) {
            LEVEL_CATEGORIES -> {
                tvStatus.text = "Cargando categorías…"
                xc.loadSeriesCategories { res ->
                    runOnUiThread {
                        // The callback is moved to the UI thread before it touches any view. The
                        // guard then drops a result that arrives once the activity is destroyed or
                        // finishing.
                        if (destroyed || isFinishing) return@runOnUiThread
                        res.onSuccess { cats ->
                            if (cats.isEmpty()) showStatus("El proveedor no devuelve categorías de series.")
                            else showItems(cats.map { c ->
                                Item(c.name, null) {
                                    startActivity(Intent(this, SeriesActivity::class.java).apply {
                                        putExtra(EXTRA_LEVEL, LEVEL_SERIES)
                                        // The category id becomes EXTRA_CATEGORY at the next
                                        // level, where it is passed to xc.loadSeries.
                                        putExtra(EXTRA_CATEGORY, c.id)
                                        putExtra(EXTRA_TITLE, c.name)
                                    })
                                }
                            })
                        }.onFailure { showStatus("No se pudieron cargar las series: ${it.message}") }
                    }
                }
            }
            LEVEL_SERIES -> {
                // A missing category extra becomes an empty string, which is still passed to the
                // loader.
                val catId = intent.getStringExtra(EXTRA_CATEGORY) ?: ""
                tvStatus.text = "Cargando series…"
                // From the catalogue search: the series of all categories whose name contains its query.
                val query = intent.getStringExtra("catalog_search_query")
                // Both choices share one signature, so the same callback below handles either.
                // With a catalog_search_query extra, the category id is ignored and searchSeries
                // is called with that query. Without it, loadSeries gets the category id.
                val load: (String, (Result<List<SeriesItem>>) -> Unit) -> Unit =
                    if (query == null) xc::loadSeries else { _, cb -> xc.searchSeries(null, query, Int.MAX_VALUE, false, cb) }
                load(catId) { res ->
                    runOnUiThread {
                        if (destroyed || isFinishing) return@runOnUiThread
                        res.onSuccess { list ->
                            if (list.isEmpty()) showStatus("No hay series en esta categoría.")
                            else showItems(list.map { s ->
                                Item(s.name, s.cover) {
                                    startActivity(Intent(this, SeriesActivity::class.java).apply {
                                        putExtra(EXTRA_LEVEL, LEVEL_EPISODES)
                                        putExtra(EXTRA_SERIES_ID, s.id)
                                        putExtra(EXTRA_TITLE, s.name)
                                    })
                                }
                            })
                        }.onFailure { showStatus("No se pudieron cargar las series: ${it.message}") }
                    }
                }
            }
            else -> {
                // A missing series id becomes an empty string passed to loadEpisodes. The same id
                // is forwarded to the player below.
                val sid = intent.getStringExtra(EXTRA_SERIES_ID) ?: ""
                tvStatus.text = "Cargando episodios…"
                xc.loadEpisodes(sid) { res ->
                    runOnUiThread {
                        if (destroyed || isFinishing) return@runOnUiThread
                        res.onSuccess { eps ->
                            if (eps.isEmpty()) showStatus("Esta serie no tiene episodios disponibles.")
                            else showItems(eps.map { ep ->
                                Item(ep.name, null) {
                                    // The player always gets url and title. If this activity was
                                    // started with watch_history true, it also gets watch_history,
                                    // watch_episode and the series id.
                                    startActivity(Intent(this, PlayerActivity::class.java).apply {
                                        putExtra("url", ep.streamUrl)
                                        putExtra("title", ep.name)
                                        // From a media catalogue series card: the play joins its watch history.
                                        if (intent.getBooleanExtra("watch_history", false)) putExtra("watch_history", true)
                                            .putExtra("watch_episode", true).putExtra(EXTRA_SERIES_ID, sid)
                                    })
                                }
                            })
                        }.onFailure { showStatus("No se pudieron cargar los episodios: ${it.message}") }
                    }
                }
            }
        }
    }

    /**
     * The flag is set before super.onDestroy, so any callback that runs after this point sees it.
     */
    override fun onDestroy() { destroyed = true; super.onDestroy() }

    /**
     * Only the progress bar and the text change here. An adapter that is already set stays in
     * place.
     */
    private fun showStatus(msg: String) { progress.visibility = View.GONE; tvStatus.text = msg }

    private fun showItems(items: List<Item>) {
        progress.visibility = View.GONE
        tvStatus.text = ""
        rv.adapter = SimpleAdapter(items)
        // Posting waits until the RecyclerView has laid out its rows, so the holder at position 0
        // can exist. If it still doesn't exist, the safe calls make this a no-op and nothing takes
        // focus.
        rv.post { rv.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus() }
    }

    /**
     * One row in the list. The action runs when the row is clicked, and it holds the Intent for
     * the next screen.
     */
    data class Item(val name: String, val image: String?, val action: () -> Unit)

    inner class SimpleAdapter(private val items: List<Item>) :
        RecyclerView.Adapter<SimpleAdapter.Holder>() {
        inner class Holder(v: android.view.View) : RecyclerView.ViewHolder(v) {
            val cover: ImageView = v.findViewById(R.id.ivCover)
            val name: TextView = v.findViewById(R.id.tvName)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_simple, parent, false))

        override fun getItemCount() = items.size
        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            holder.name.text = item.name
            // Holders are recycled, so a row without an image must clear and hide the cover.
            // Otherwise it could show the image of an earlier row.
            if (item.image.isNullOrEmpty()) {
                holder.cover.setImageDrawable(null)
                holder.cover.visibility = android.view.View.GONE
            } else {
                // Glide shows the same solid colour while loading and on failure. The cover is set
                // visible again because a recycled holder may have been hidden by the branch
                // above.
                Glide.with(holder.cover)
                    .load(item.image)
                    .placeholder(ColorDrawable(0xFF2C2F36.toInt()))
                    .error(ColorDrawable(0xFF2C2F36.toInt()))
                    .into(holder.cover)
                holder.cover.visibility = android.view.View.VISIBLE
            }
            // The listener is set again on every bind, so a recycled view runs the action of the
            // item it now shows.
            holder.itemView.setOnClickListener { item.action() }
        }
    }
}
