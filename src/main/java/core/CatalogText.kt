package core

import android.content.Context
import com.torverix.popplayer.R

/** A card's meta line from the provider's metadata: the genre, and with rating style 1 the rating. */
object CardMeta {
    @JvmStatic
    fun line(meta: MediaMetadata?, ctx: Context, ratingStyle: Int): String? {
        if (meta == null) return null
        val parts = ArrayList<String>()
        meta.genre?.let { parts.add(it) }
        if (ratingStyle == 1 && meta.rating != null) parts.add(ctx.getString(R.string.media_meta_rating, meta.rating))
        return parts.joinToString(" · ").ifEmpty { null }
    }
}

/** The items that have a score, best score first (the provider rails). */
object ScoreRank {
    @JvmStatic
    fun rank(items: List<*>, score: (Any?) -> Any?): List<Any?> =
        items.mapNotNull { item -> (score(item) as? Double)?.let { item to it } }
            .sortedByDescending { it.second }.map { it.first }
}
