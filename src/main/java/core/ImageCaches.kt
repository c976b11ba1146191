/*
 * Installs Glide with a memory cache and a bitmap pool that this object keeps, sized by Glide's
 * MemorySizeCalculator, so other code can empty them through evictAll. install must run before
 * either lateinit field is read; reading one earlier throws UninitializedPropertyAccessException.
 */
package core

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator

/** The in-memory image caches: Glide's memory cache and bitmap pool, of Glide's default sizes. */
object ImageCaches {
    class ResourceCache(size: Long) : LruResourceCache(size) {
        fun evictAll() = clearMemory()
    }

    class BitmapCache(size: Long) : LruBitmapPool(size) {
        fun evictAll() = clearMemory()
    }

    lateinit var memoryCache: ResourceCache
    lateinit var bitmapPool: BitmapCache

    fun install(context: Context) {
        val sizes = MemorySizeCalculator.Builder(context).build()
        memoryCache = ResourceCache(sizes.memoryCacheSize.toLong())
        bitmapPool = BitmapCache(sizes.bitmapPoolSize.toLong())
        Glide.init(context, GlideBuilder().setMemoryCache(memoryCache).setBitmapPool(bitmapPool))
    }
}
