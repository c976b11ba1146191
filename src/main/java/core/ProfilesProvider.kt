package core

import com.torverix.popplayer.OptimizeActivity

/** Perfiles que ofrece [OptimizeActivity], en el orden de la lista (variante 5). */
class ProfilesProvider(private val activity: OptimizeActivity, private val variant: Int) : () -> List<Profile> {
    override fun invoke(): List<Profile> = when (variant) {
        5 -> Profile.entries
        else -> throw IllegalArgumentException("variante $variant")
    }
}
