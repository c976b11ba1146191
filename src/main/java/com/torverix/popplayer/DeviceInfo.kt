package com.torverix.popplayer

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest

object DeviceInfo {
    /**
     * Compact device code:
     *  - 6 bytes of SHA-256(androidId), uppercased, separated by ':'
     *  - The code is a SHA-256 derivative of `Settings.Secure.ANDROID_ID`
     *    and is **not reversible** to the source ANDROID_ID.
     */
    fun code(ctx: Context): String {
        // A null ANDROID_ID falls back to one fixed string, so every such device gets the same
        // code.
        val androidId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
            ?: "popplayer-unknown"
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(androidId.toByteArray(Charsets.UTF_8))
        // Hex of the first 6 digest bytes joined by ':'. For example, bytes 0x0A, 0xFF give
        // "0A:FF". The code is always 17 characters long.
        return (0 until 6).joinToString(":") { "%02X".format(digest[it].toInt() and 0xFF) }
    }

    /**
     * Short representation of the configured device key.
     */
    fun maskKey(ctx: Context): String = mask(Prefs.deviceKey(ctx))

    /**
     * Convert a raw device key into its masked form: the first characters,
     * an ellipsis and, for longer keys, the last four characters.
     */
    internal fun mask(key: String): String =
        if (key.length <= 8) key.take(4) + "…"
        else key.take(8) + "…" + key.takeLast(4)
}
