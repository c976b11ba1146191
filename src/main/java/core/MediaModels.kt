package core

import android.view.View

// Models of the media catalogue screen (MediaCatalogActivity). Java reads their fields directly,
// hence the @JvmField on each.

/** Shape of a card's art: posters 2:3, episodes 16:9, the browse-all card a plain tile. */
enum class ArtKind { POSTER, EPISODE, PLAYLIST }

/**
 * How much the catalogue shows. LOW skips the catalogue load (only the status and the placeholder
 * rails), MEDIUM is the default. [ratingStyle] 1 puts the provider's rating in the card meta line,
 * used where no rating badge is shown.
 */
enum class DetailLevel(
    @JvmField val showRatings: Boolean,
    @JvmField val ratingStyle: Int,
    @JvmField val maxRows: Int,
) {
    LOW(false, 1, 10),
    MEDIUM(true, 0, 20),
}

/** What the provider says about a title: its rating (out of 10), genre and added date (epoch ms). */
data class MediaMetadata(
    @JvmField val rating: Double?,
    @JvmField val ratingLabel: String?,
    @JvmField val genre: String?,
    @JvmField val added: Long?,
    // The Xtream lists name no language; these stay null unless a provider sends them.
    @JvmField val originalLanguage: String? = null,
    @JvmField val language: String? = null,
)

/** A playable movie or episode. Equal items make equal rails (the rail de-duplication relies on it). */
data class MediaItem(
    @JvmField val title: String,
    @JvmField val art: String?,
    @JvmField val url: String,
    @JvmField val metadata: MediaMetadata?,
)

class CardModel(
    @JvmField val title: String,
    @JvmField val art: String?,
    @JvmField val subtitle: String?,
    @JvmField val badge: String?,
    @JvmField val artKind: ArtKind,
    @JvmField val onClick: (View) -> Unit,
    @JvmField val key: String? = null,
    @JvmField val item: MediaItem? = null,
) {
    /** The callers' trailing int is Kotlin's default mask: bit 64 drops [key], bit 128 drops [item]. */
    constructor(
        title: String, art: String?, subtitle: String?, badge: String?, artKind: ArtKind,
        onClick: (View) -> Unit, key: String?, item: MediaItem?, defaults: Int,
    ) : this(title, art, subtitle, badge, artKind, onClick,
        if (defaults and 64 != 0) null else key, if (defaults and 128 != 0) null else item)
}

class RailModel(
    @JvmField val key: String,
    @JvmField val title: String,
    @JvmField val subtitle: String?,
    @JvmField val emptyText: String?,
    @JvmField val items: List<CardModel>,
)

/** The newest additions of the catalogue; [lastAdded] is the newest added date (epoch ms) of all items. */
class RecentResult(@JvmField val items: List<*>, @JvmField val lastAdded: Long?)
