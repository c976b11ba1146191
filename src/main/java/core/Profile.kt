package core

import com.torverix.popplayer.R

/** Perfiles que ofrece OptimizeActivity; con MAX la pantalla muestra un aviso. */
enum class Profile(@JvmField val label: Int) {
    BALANCED(R.string.profile_balanced),
    MAX(R.string.profile_max)
}
