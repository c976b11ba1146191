/*
 * Builds the API, stream and guide URLs of an Xtream provider from the host and the credentials.
 * Query values use form encoding and path segments use encodePathSegment. The object holds no
 * state.
 */
package com.torverix.popplayer

import java.net.URLEncoder

// One place for every Xtream URL format. player_api credentials are
// form-encoded; stream paths percent-encode username/password/id and
// extension (no + for space).
object XtreamUrls {
    fun base(host: String): String = host.trim().trimEnd('/')

    /**
     * Only RFC 3986 unreserved characters stay as they are. Every other UTF-8 byte becomes %XX,
     * e.g. "a b/é" gives "a%20b%2F%C3%A9".
     */
    fun encodePathSegment(raw: String): String {
        val bytes = raw.toByteArray(Charsets.UTF_8)
        val out = StringBuilder(bytes.size)
        for (b in bytes) {
            // The mask turns a signed byte such as -61 into 195 (0xC3).
            val c = b.toInt() and 0xff // only ASCII survives unencoded
            val unreserved = c in 0x41..0x5a || c in 0x61..0x7a || c in 0x30..0x39 ||
                c == 0x2d || c == 0x2e || c == 0x5f || c == 0x7e
            if (unreserved) {
                out.append(c.toChar())
            } else {
                out.append('%')
                // The high nibble comes first, then the low nibble.
                out.append(HEX[c ushr 4])
                out.append(HEX[c and 0x0f])
            }
        }
        return out.toString()
    }

    private const val HEX = "0123456789ABCDEF"

    // Form encoding, '+' for space.
    fun encodeQueryComponent(raw: String): String =
        URLEncoder.encode(raw, "UTF-8")

    fun api(host: String, user: String, pass: String, action: String? = null, extraQuery: String = ""): String {
        // For example, user "a b" and password "x&y" give username=a+b&password=x%26y.
        var url = "${base(host)}/player_api.php?username=${encodeQueryComponent(user)}&password=${encodeQueryComponent(pass)}"
        action?.let { url += "&action=${encodeQueryComponent(it)}" }
        // extraQuery is appended as it is, so the caller supplies the leading '&' and encodes the
        // values.
        return url + extraQuery
    }

    fun live(host: String, user: String, pass: String, streamId: String): String =
        "${base(host)}/live/${encodePathSegment(user)}/${encodePathSegment(pass)}/${encodePathSegment(streamId)}" + ""

    fun movie(host: String, user: String, pass: String, streamId: String, extension: String): String =
        "${base(host)}/movie/${encodePathSegment(user)}/${encodePathSegment(pass)}/${encodePathSegment(streamId)}.${encodePathSegment(extension)}"

    fun series(host: String, user: String, pass: String, episodeId: String, extension: String): String =
        "${base(host)}/series/${encodePathSegment(user)}/${encodePathSegment(pass)}/${encodePathSegment(episodeId)}.${encodePathSegment(extension)}"

    // ── Programme guide ──
    /** The provider's XMLTV guide. */
    fun xmltv(host: String, user: String, pass: String): String =
        "${base(host)}/xmltv.php?username=${encodeQueryComponent(user)}&password=${encodeQueryComponent(pass)}"

    /** Catch-up of a live stream from [start] (`yyyy-MM-dd:HH-mm`, server time) for [minutes]. */
    fun timeshift(host: String, user: String, pass: String, minutes: Long, start: String, streamId: String): String =
        "${base(host)}/timeshift/${encodePathSegment(user)}/${encodePathSegment(pass)}/$minutes/$start/${encodePathSegment(streamId)}.ts"
}
