/*
 * Shows a scrollable list of channels taken from shared data according to the launch mode, with a
 * name filter, favourite stars and, for Xtream playlists, now/next guide lines. onCreate resolves
 * the mode and source list once and hands the list to ChannelAdapter. It then wires the search box
 * so each text change refilters the list and refreshes the empty-state message. Guide data is
 * fetched one channel at a time through chained callbacks and stored in epgMap, which each bind
 * reads. The destroyed flag stops that chain once the activity is gone.
 */
package com.torverix.popplayer

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import core.SearchMode

/** Muestra una lista de canales con búsqueda y favoritos. Filtra por categoría o por todo. */
class ChannelListActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_CATEGORY = "category"
        const val EXTRA_TITLE = "title"
        const val EXTRA_MODE = "mode"            // "cat" | "all" | "vod" | "fav"
        const val MODE_CAT = "cat"
        const val MODE_ALL = "all"
        const val MODE_VOD = "vod"
        const val MODE_FAV = "fav"
        const val EXTRA_QUERY = "catalog_search_query"
        private const val EPG_LIMIT = 20         // pedimos EPG sólo a los N primeros
    }

    private lateinit var adapter: ChannelAdapter
    private lateinit var rv: RecyclerView
    private lateinit var tvEmpty: TextView
    private var mode = MODE_CAT
    private var source: List<Channel> = emptyList()
    /**
     * Keyed by channel id; written inside runOnUiThread in fetchEpgAt and read in
     * onBindViewHolder, so both happen on the main thread.
     */
    private val epgMap = HashMap<String, EpgNowNext>()
    /**
     * Set in onDestroy and checked both before each guide request and inside its callback, so no
     * further requests start after teardown.
     */
    private var destroyed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channels)

        // A missing mode extra means category mode, and any value resolveSource does not recognise
        // also falls into its category branch.
        mode = intent.getStringExtra(EXTRA_MODE) ?: MODE_CAT
        // "smart" (MagicSearchActivity): magicSearch nombra un SearchMode, que elige una de las listas
        if (mode == "smart") mode = SearchMode.valueOf(intent.getStringExtra("magicSearch")!!).listMode
        val title = intent.getStringExtra(EXTRA_TITLE) ?: "Canales"
        findViewById<TextView>(R.id.tvTitle).text = title

        rv = findViewById(R.id.rvChannels)
        tvEmpty = findViewById(R.id.tvEmpty)
        rv.layoutManager = LinearLayoutManager(this)

        // The adapter keeps this list as its own full set, so later reassignments of source do not
        // change what it filters.
        source = resolveSource()
        adapter = ChannelAdapter(source)
        rv.adapter = adapter
        updateEmpty()

        val search = findViewById<EditText>(R.id.etSearch)
        search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val q = s?.toString()?.trim().orEmpty()
                adapter.filter(q)
                updateEmpty()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // The query is set after the watcher is attached, so an incoming query runs through
        // afterTextChanged and filters at once.
        intent.getStringExtra(EXTRA_QUERY)?.let { search.setText(it) }
        if (mode == MODE_ALL) search.requestFocus()

        maybeLoadEpg()
    }

    override fun onDestroy() { destroyed = true; super.onDestroy() }

    private fun resolveSource(): List<Channel> = when (mode) {
        MODE_ALL -> DataHolder.allLive
        MODE_VOD -> DataHolder.vod
        // A missing category extra becomes an empty key, and an unknown key yields an empty list
        // rather than null.
        MODE_FAV -> Prefs.favorites(this)
        else -> DataHolder.liveByCategory[intent.getStringExtra(EXTRA_CATEGORY).orEmpty()].orEmpty()
    }

    private fun updateEmpty() {
        val empty = adapter.itemCount == 0
        tvEmpty.visibility = if (empty) View.VISIBLE else View.GONE
        tvEmpty.text = when {
            // The favourites hint is checked before the generic message, so an empty favourites
            // list never shows "no results".
            mode == MODE_FAV && source.isEmpty() -> "Aún no tienes favoritos. Marca la estrella ☆ en cualquier canal."
            empty -> "Sin resultados para esa búsqueda."
            else -> ""
        }
    }

    /** Carga el EPG (ahora/después) en segundo plano para los primeros canales (solo Xtream/directo). */
    private fun maybeLoadEpg() {
        // Returns early unless a client exists and the playlist type is xtream; VOD and favourites
        // modes never request guide data.
        val xc = DataHolder.xtream ?: return
        if (DataHolder.playlist?.type != "xtream") return
        if (mode != MODE_CAT && mode != MODE_ALL) return
        // Uses source order, not the filtered order: with 50 channels only the first 20 are
        // requested, whatever the search shows.
        val targets = source.take(EPG_LIMIT)
        fetchEpgAt(xc, targets, 0)
    }

    private fun fetchEpgAt(xc: XtreamClient, targets: List<Channel>, i: Int) {
        // Each request starts only from the previous callback, so at most one is pending, and the
        // chain ends after the last target.
        if (destroyed || i >= targets.size) return
        val ch = targets[i]
        xc.loadShortEpg(ch.id) { epg ->
            if (destroyed) return@loadShortEpg
            // A null result stores nothing, and the chain still moves on to the next channel.
            if (epg != null) {
                runOnUiThread {
                    epgMap[ch.id] = epg
                    adapter.notifyDataSetChanged()
                }
            }
            // encadena la petición del siguiente canal
            fetchEpgAt(xc, targets, i + 1)
        }
    }

    inner class ChannelAdapter(private val all: List<Channel>) :
        RecyclerView.Adapter<ChannelAdapter.Holder>() {
        /**
         * Starts as the full list; filter replaces it and never changes all.
         */
        private var shown: List<Channel> = all

        fun filter(q: String) {
            // Case-insensitive substring match, for example "news" matches "World NEWS"; an empty
            // query restores every channel.
            shown = if (q.isEmpty()) all else all.filter { it.name.contains(q, true) }
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false)
            return Holder(v)
        }

        override fun getItemCount() = shown.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val ch = shown[position]
            holder.name.text = ch.name
            if (!ch.logo.isNullOrEmpty()) {
                Glide.with(holder.logo).load(ch.logo)
                    .placeholder(ColorDrawable(0xFF2C2F36.toInt()))
                    .error(ColorDrawable(0xFF2C2F36.toInt()))
                    .into(holder.logo)
                holder.logo.visibility = View.VISIBLE
            } else {
                // Clearing the image matters because holders are recycled and would otherwise keep
                // a previous channel's logo.
                holder.logo.setImageDrawable(null)
                holder.logo.visibility = View.GONE
            }

            // EPG
            val epg = epgMap[ch.id]
            // Shown only if now or next exists; with only next the text is "Después: …" without
            // the separator.
            if (epg != null && (epg.now != null || epg.next != null)) {
                holder.epg.visibility = View.VISIBLE
                val sb = StringBuilder()
                if (epg.now != null) sb.append("Ahora: ").append(epg.now)
                if (epg.next != null) {
                    if (sb.isNotEmpty()) sb.append("  ·  ")
                    sb.append("Después: ").append(epg.next)
                }
                holder.epg.text = sb.toString()
            } else {
                holder.epg.visibility = View.GONE
            }

            // Favorito
            paintStar(holder, this@ChannelListActivity, ch)
            // Listeners are reassigned on every bind so they capture the channel now in this
            // holder.
            holder.star.setOnClickListener {
                Prefs.toggleFavorite(this@ChannelListActivity, ch)
                paintStar(holder, this@ChannelListActivity, ch)
                // si estamos viendo favoritos, refrescar la lista
                if (mode == MODE_FAV) {
                    source = Prefs.favorites(this@ChannelListActivity)
                    recreate()
                }
            }

            holder.itemView.setOnClickListener {
                // The player receives the stream URL and channel name as the "url" and "title"
                // extras.
                startActivity(Intent(this@ChannelListActivity, PlayerActivity::class.java).apply {
                    putExtra("url", ch.streamUrl); putExtra("title", ch.name)
                })
            }
        }

        private fun paintStar(holder: Holder, ctx: ChannelListActivity, ch: Channel) {
            // Favourite state is looked up by stream URL, so channels sharing a URL share one
            // star.
            holder.star.text = if (Prefs.isFavorite(ctx, ch.streamUrl)) "★" else "☆"
        }

        inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val logo: ImageView = v.findViewById(R.id.ivLogo)
            val name: TextView = v.findViewById(R.id.tvName)
            val epg: TextView = v.findViewById(R.id.tvEpg)
            val star: TextView = v.findViewById(R.id.tvStar)
        }
    }
}
