package app

import android.os.SystemClock

/** Cleans a [GuideLruCache] when the screen that owns it goes away. */
class CacheCleaner(private val cache: GuideLruCache) {
    /** Set when the owning screen is gone. */
    @Volatile var cancelled = false

    /** Removes the entries whose expiry time has passed; entries still valid stay. */
    fun finish() {
        val now = SystemClock.elapsedRealtime()
        for ((key, entry) in cache.snapshot()) if (entry.expiresAt <= now) cache.remove(key)
    }
}
