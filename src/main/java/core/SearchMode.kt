package core

import com.torverix.popplayer.ChannelListActivity
import com.torverix.popplayer.R

/**
 * Modos de la búsqueda inteligente: cada uno nombra una de las listas que ya muestra
 * ChannelListActivity ([listMode]), donde la consulta se aplica con su propio filtro.
 */
enum class SearchMode(@JvmField val label: Int, @JvmField val listMode: String) {
    LIVE(R.string.magic_mode_live, ChannelListActivity.MODE_ALL),
    MOVIES(R.string.magic_mode_movies, ChannelListActivity.MODE_VOD),
    FAVORITES(R.string.magic_mode_favorites, ChannelListActivity.MODE_FAV)
}
