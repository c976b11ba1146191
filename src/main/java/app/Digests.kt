package app

import java.security.MessageDigest

object Digests {
    /** SHA-256 of the UTF-8 text, as lowercase hex. */
    fun hash(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
