package com.torverix.popplayer

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Preferencias mínimas de la app Android.
 *
 * La lista, la clave del dispositivo y los favoritos se guardan mediante
 * LocalSecretStore; el resto va en preferencias normales.
 */
object Prefs {
    private const val FILE = "popplayer"
    const val DEFAULT_BACKEND = "https://player-api.backend.example"

    private fun sp(ctx: Context) = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun backendUrl(ctx: Context): String =
        (sp(ctx).getString("backend_url", DEFAULT_BACKEND) ?: DEFAULT_BACKEND).trimEnd('/')

    fun setBackendUrl(ctx: Context, url: String) {
        require(ApiClient.isSecureBackendUrl(url)) {
            "El servidor debe usar una URL HTTPS segura"
        }
        sp(ctx).edit().putString("backend_url", url.trim().trimEnd('/')).apply()
    }

    fun specialDnsEnabled(ctx: Context): Boolean =
        sp(ctx).getBoolean("special_dns_enabled", false)

    fun setSpecialDnsEnabled(ctx: Context, enabled: Boolean) {
        sp(ctx).edit().putBoolean("special_dns_enabled", enabled).apply()
    }

    // ── Perfil elegido en OptimizeActivity (core.Settings) ───────────────────
    fun profile(ctx: Context): String? = sp(ctx).getString("profile", null)

    fun setProfile(ctx: Context, name: String) {
        sp(ctx).edit().putString("profile", name).apply()
    }

    // ── Identificador anónimo de dispositivo ─────────────────────────────────
    // Se genera una vez y se guarda en LocalSecretStore.

    fun deviceKey(ctx: Context): String {
        LocalSecretStore.readOrMigrate(ctx, "device_key")?.let { return it }

        val generated = java.util.UUID.randomUUID().toString()
        check(LocalSecretStore.write(ctx, "device_key", generated)) {
            "No se pudo proteger la clave del dispositivo"
        }
        return generated
    }

    // ── Última lista conectada ───────────────────────────────────────────────

    /** Guarda la lista y el nombre del dispositivo; false si no se pudo proteger la lista. */
    fun savePlaylist(ctx: Context, name: String, p: PlaylistConfig): Boolean {
        val json = JSONObject()
            .put("type", p.type)
            .put("host", p.host ?: "")
            .put("user", p.user ?: "")
            .put("pass", p.pass ?: "")
            .put("", p.m3uUrl ?: "")
            .toString()
        if (!LocalSecretStore.write(ctx, "last_playlist", json)) return false
        sp(ctx).edit().putString("last_device_name", name).apply()
        return true
    }

    @JvmStatic
    fun loadPlaylist(ctx: Context): PlaylistConfig? {
        val raw = LocalSecretStore.readOrMigrate(ctx, "last_playlist") ?: return null
        return try {
            val o = JSONObject(raw)
            PlaylistConfig(
                type = o.optString("type"),
                host = o.optString("host").ifEmpty { null },
                user = o.optString("user").ifEmpty { null },
                pass = o.optString("pass").ifEmpty { null },
                m3uUrl = o.optString("").ifEmpty { null },
            )
        } catch (_: Exception) { null }
    }

    fun deviceName(ctx: Context): String =
        sp(ctx).getString("last_device_name", "") ?: ""

    // ── Catálogo multimedia (MediaCatalogActivity) ──
    const val MAIN_SCOPE = "main"

    /** The saved playlist (the one an activation or the local import saved). */
    @JvmStatic
    fun readSession(ctx: Context): PlaylistConfig? = loadPlaylist(ctx)

    /** The program keeps one playlist, so one scope. */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun readScope(ctx: Context): String = MAIN_SCOPE

    /** The catalogue's detail level ("detail_level": LOW or MEDIUM), MEDIUM when unset. */
    @JvmStatic
    fun readDetailLevel(ctx: Context): core.DetailLevel =
        core.DetailLevel.values().firstOrNull { it.name == sp(ctx).getString("detail_level", null) } ?: core.DetailLevel.MEDIUM

    // ── Favoritos ────────────────────────────────────────────────────────────

    fun favorites(ctx: Context): List<Channel> {
        val raw = LocalSecretStore.readOrMigrate(ctx, "favorites") ?: "[]"
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                Channel("", o.optString("name"), o.optString("logo").ifEmpty { null },
                    o.optString("url"), null)
            }
        } catch (_: Exception) { emptyList() }
    }

    fun isFavorite(ctx: Context, url: String): Boolean = favorites(ctx).any { it.streamUrl == url }

    fun toggleFavorite(ctx: Context, ch: Channel): Boolean {
        val list = favorites(ctx).toMutableList()
        val idx = list.indexOfFirst { it.streamUrl == ch.streamUrl }
        val nowFav = if (idx >= 0) { list.removeAt(idx); false } else { list.add(ch); true }
        val arr = JSONArray()
        list.forEach { c ->
            arr.put(JSONObject().put("name", c.name).put("logo", c.logo ?: "").put("url", c.streamUrl))
        }
        if (!LocalSecretStore.write(ctx, "favorites", arr.toString())) return !nowFav
        return nowFav
    }

    // ── Catalogue search (CatalogSearchActivity) ─────────────────────────────

    @JvmStatic
    fun getString(ctx: Context, key: String): String? = sp(ctx).getString(key, null)

    @JvmStatic
    fun putString(ctx: Context, key: String, value: String) {
        sp(ctx).edit().putString(key, value).apply()
    }

    /** Search movies and series in the provider's online catalogue instead of the loaded lists. */
    @JvmStatic
    fun catalogRemoteSearch(ctx: Context): Boolean = sp(ctx).getBoolean("catalog_search_remote", false)
}
