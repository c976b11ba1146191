package core

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator

/** The in-memory image caches: Glide's memory cache (primary) and bitmap pool (secondary), of Glide's default sizes. */
object ImageCaches {
    class ResourceCache(size: Long) : LruResourceCache(size) {
        fun evictAll() = clearMemory()
    }

    class BitmapCache(size: Long) : LruBitmapPool(size) {
        fun evictAll() = clearMemory()
    }

    lateinit var primary: ResourceCache
    lateinit var secondary: BitmapCache

    fun install(context: Context) {
        val sizes = MemorySizeCalculator.Builder(context).build()
        primary = ResourceCache(sizes.memoryCacheSize.toLong())
        secondary = BitmapCache(sizes.bitmapPoolSize.toLong())
        Glide.init(context, GlideBuilder().setMemoryCache(primary).setBitmapPool(secondary))
    }
}
