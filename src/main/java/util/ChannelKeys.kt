package util

import java.text.Normalizer
import java.util.Locale

/** The one way channel keys (tvg-id, Xtream epg_channel_id, XMLTV channel ids) are compared. */
object ChannelKeys {
    /** EPG ids that providers send to say "no guide" (compared after [normalize]). */
    private val PLACEHOLDERS = setOf("0", "none", "null", "na", "noepg")

    /** Lowercase letters and digits only, accents removed: "La 1.ES" and "la1.es" give "la1es". */
    @JvmStatic
    fun normalize(s: String): String {
        val decomposed = Normalizer.normalize(s.lowercase(Locale.ROOT), Normalizer.Form.NFD)
        val out = StringBuilder(decomposed.length)
        // Combining accent marks are neither letters nor digits, so they go with the punctuation.
        for (c in decomposed) if (c.isLetterOrDigit()) out.append(c)
        return out.toString()
    }

    /** True for an EPG id that can match a guide: not blank and not a placeholder. */
    @JvmStatic
    fun isValid(epgId: String?): Boolean {
        val key = normalize(epgId ?: return false)
        return key.isNotEmpty() && key !in PLACEHOLDERS
    }
}
