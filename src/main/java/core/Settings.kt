package core

import android.content.Context
import com.torverix.popplayer.PlaylistConfig
import com.torverix.popplayer.Prefs

/** Ajustes que leen las pantallas de otras versiones; se guardan mediante [Prefs]. */
object Settings {
    // ── Perfiles (OptimizeActivity) y cuenta guardada (MagicSearchActivity) ──
    /** El perfil elegido; sin elección, el predeterminado. */
    @JvmStatic
    fun currentProfile(ctx: Context): Profile =
        Prefs.profile(ctx)?.let { Profile.valueOf(it) } ?: defaultProfile(ctx)

    @JvmStatic
    fun defaultProfile(ctx: Context): Profile = Profile.BALANCED

    @JvmStatic
    fun setCurrentProfile(ctx: Context, profile: Profile) = Prefs.setProfile(ctx, profile.name)

    /** La lista guardada por la activación (core.Account = PlaylistConfig). */
    @JvmStatic
    fun loadAccount(ctx: Context): PlaylistConfig? = Prefs.loadPlaylist(ctx)

    /** El nombre de dispositivo guardado junto con la lista. */
    @JvmStatic
    fun loadToken(ctx: Context): String = Prefs.deviceName(ctx)
    // ── fin perfiles y cuenta ──
}
