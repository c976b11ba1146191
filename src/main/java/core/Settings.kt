package core

import android.Manifest
import android.content.Context
import android.os.Build
import com.torverix.popplayer.DataHolder
import com.torverix.popplayer.PlaylistConfig
import com.torverix.popplayer.Prefs
import com.torverix.popplayer.XtreamUrls

/** Ajustes que leen el arranque, las grabaciones programadas, los perfiles y la búsqueda; se guardan mediante [Prefs]. */
object Settings {
    // ── recordings (app start-up, scheduled recordings): read from the playlist Prefs saves ──

    class Setting(@JvmField val value: String?)

    /** Setting 6: the runtime permission the app's notifications need on this SDK, else [default]. */
    @JvmStatic
    fun read(key: Int, context: Context, default: String?): Setting = when (key) {
        6 -> Setting(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.POST_NOTIFICATIONS else default)
        else -> Setting(default)
    }

    /** Stable id of the saved playlist (type, server and user, or the M3U address); null if none. */
    @JvmStatic
    fun currentListId(context: Context): String? {
        val p = Prefs.loadPlaylist(context) ?: return null
        return DataHolder.playlistIdOf(p)
    }

    /** The program keeps one saved playlist: the active lists are it, or none. */
    @JvmStatic
    fun activeLists(context: Context): List<String> = listOfNotNull(currentListId(context))

    /** The saved Xtream playlist's API address with its credentials; throws without one. No network. */
    @JvmStatic
    fun xtreamApiUrl(context: Context): String {
        val p = Prefs.loadPlaylist(context)?.takeIf { it.type == "xtream" }
            ?: throw IllegalStateException("Sin lista Xtream guardada")
        return XtreamUrls.api(p.host.orEmpty(), p.user.orEmpty(), p.pass.orEmpty())
    }
    // ── end recordings ──

    // ── Perfiles (OptimizeActivity) y cuenta guardada (MagicSearchActivity) ──
    /** El perfil elegido; sin elección, el predeterminado. */
    @JvmStatic
    fun currentProfile(ctx: Context): Profile =
        Prefs.profile(ctx)?.let { Profile.valueOf(it) } ?: defaultProfile(ctx)

    @JvmStatic
    fun defaultProfile(ctx: Context): Profile = Profile.BALANCED

    @JvmStatic
    fun setCurrentProfile(ctx: Context, profile: Profile) = Prefs.setProfile(ctx, profile.name)

    /** La lista guardada por la activación. */
    @JvmStatic
    fun loadAccount(ctx: Context): PlaylistConfig? = Prefs.loadPlaylist(ctx)

    /** El nombre de dispositivo guardado junto con la lista. */
    @JvmStatic
    fun loadDeviceName(ctx: Context): String = Prefs.deviceName(ctx)
    // ── fin perfiles y cuenta ──
}
