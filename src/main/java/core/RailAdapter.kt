/*
 * Shows the catalogue screen's rails as vertical rows, each holding its own horizontal
 * RecyclerView of cards. The rails are replaced by assigning items and then notifying the adapter,
 * and each bind gives the row a fresh CardAdapter for its rail. All inner lists share one
 * RecycledViewPool, so card views are reused across rails. A card click records its rail key in
 * the activity's anchorKey before running the card's own handler. focusRow moves focus into a rail
 * by its adapter position.
 */
package core

import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.torverix.popplayer.MediaCatalogActivity
import com.torverix.popplayer.R

/** The catalogue's rows: each rail a title, a subtitle, an empty text and a horizontal list of cards. */
class RailAdapter(private val activity: MediaCatalogActivity) : RecyclerView.Adapter<RailAdapter.Row>() {
    /**
     * Assigning a new list shows nothing until the adapter is notified.
     */
    @JvmField var items: List<RailModel> = emptyList()
    /**
     * One pool serves every rail's card list, since all cards use the same view type.
     */
    private val cardPool = RecyclerView.RecycledViewPool()

    class Row(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.railTitle)
        val subtitle: TextView = v.findViewById(R.id.railSubtitle)
        val empty: TextView = v.findViewById(R.id.railEmpty)
        val cards: RecyclerView = v.findViewById(R.id.railCards)
    }

    class Card(v: View) : RecyclerView.ViewHolder(v) {
        val art: ImageView = v.findViewById(R.id.cardArt)
        val title: TextView = v.findViewById(R.id.cardTitle)
        val meta: TextView = v.findViewById(R.id.cardMeta)
        val badge: TextView = v.findViewById(R.id.cardBadge)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Row {
        val row = Row(LayoutInflater.from(parent.context).inflate(R.layout.media_item_rail, parent, false))
        row.cards.layoutManager = LinearLayoutManager(parent.context, RecyclerView.HORIZONTAL, false)
        // The layout manager and the pool are set once per row view; binding only swaps the
        // adapter.
        row.cards.setRecycledViewPool(cardPool)
        return row
    }

    override fun onBindViewHolder(holder: Row, position: Int) {
        val rail = items[position]
        holder.title.text = rail.title
        holder.subtitle.text = rail.subtitle
        // A subtitle that is null or empty is hidden.
        holder.subtitle.visibility = if (rail.subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
        holder.empty.text = rail.emptyText
        // The empty text shows only when the rail has no cards and the text is not null.
        holder.empty.visibility = if (rail.items.isEmpty() && rail.emptyText != null) View.VISIBLE else View.GONE
        // A rebound row may have shown another rail, so it gets a new adapter for this one.
        holder.cards.adapter = CardAdapter(rail)
    }

    private inner class CardAdapter(private val rail: RailModel) : RecyclerView.Adapter<Card>() {
        override fun getItemCount() = rail.items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Card(LayoutInflater.from(parent.context).inflate(R.layout.media_item_card, parent, false))

        override fun onBindViewHolder(holder: Card, position: Int) {
            val card = rail.items[position]
            val density = holder.itemView.resources.displayMetrics.density
            // Posters 2:3, episodes 16:9, the browse-all tile square.
            val (w, h) = when (card.artKind) { ArtKind.POSTER -> 110 to 165; ArtKind.EPISODE -> 192 to 108; ArtKind.PLAYLIST -> 110 to 110 }
            holder.art.layoutParams = holder.art.layoutParams.apply { width = (w * density).toInt(); height = (h * density).toInt() }
            // The card is as wide as its art, so the title and meta lines stay within the art's
            // width.
            holder.itemView.layoutParams = holder.itemView.layoutParams.apply { width = (w * density).toInt() }
            // Clearing first cancels any Glide load still pending on this recycled view, so an
            // earlier card's image cannot arrive later.
            if (card.art.isNullOrBlank()) {
                Glide.with(holder.art).clear(holder.art)
                holder.art.setImageDrawable(ColorDrawable(0xFF2C2F36.toInt()))
            } else {
                // The placeholder and the error image use the same colour as a card without art.
                Glide.with(holder.art).load(card.art)
                    .placeholder(ColorDrawable(0xFF2C2F36.toInt()))
                    .error(ColorDrawable(0xFF2C2F36.toInt()))
                    .into(holder.art)
            }
            holder.title.text = card.title
            holder.meta.text = card.subtitle
            // Unlike the rail subtitle, only null hides the meta line; an empty string keeps it
            // visible.
            holder.meta.visibility = if (card.subtitle == null) View.GONE else View.VISIBLE
            holder.badge.text = card.badge
            holder.badge.visibility = if (card.badge == null) View.GONE else View.VISIBLE
            holder.itemView.setOnClickListener { v ->
                // The rail of the clicked card is where the screen scrolls back to on return.
                activity.anchorKey = rail.key
                card.onClick(v)
            }
        }
    }

    companion object {
        /** Focuses the first card of the rail at [index], or the rail itself when it has no card. */
        fun focusRow(rails: RecyclerView, index: Int) {
            // Returns when that rail is not laid out. getChildAt(0) is the first attached card,
            // which after scrolling may not be card 0.
            val row = rails.findViewHolderForAdapterPosition(index) as? Row ?: return
            (row.cards.getChildAt(0) ?: row.itemView).requestFocus()
        }
    }
}
