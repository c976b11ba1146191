package app

import android.util.LruCache

/**
 * Loaded guides by key, dropping the least recently used past [maxSize]. [sizing] 1 counts an
 * entry as its number of programmes; any other value counts each entry as 1.
 */
class GuideLruCache(maxSize: Int, private val sizing: Int) : LruCache<String, GuideCacheEntry>(maxSize) {
    override fun sizeOf(key: String, value: GuideCacheEntry): Int = when (sizing) {
        1 -> maxOf(1, value.data.size)
        else -> 1
    }
}
