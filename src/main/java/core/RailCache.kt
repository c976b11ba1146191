package core

import java.util.concurrent.ConcurrentHashMap

/**
 * Work on the catalogue lists that outlives a screen: each value is kept with the list it was
 * computed from and recomputed once that list is replaced. It holds no cards, which would hold
 * their screen.
 */
class RailCache {
    private val values = ConcurrentHashMap<String, Pair<List<*>, Any>>()

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> forList(key: String, list: List<*>, make: () -> T): T {
        values[key]?.takeIf { it.first === list }?.let { return it.second as T }
        return make().also { values[key] = list to it }
    }
}
