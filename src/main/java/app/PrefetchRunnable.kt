package app

import com.torverix.popplayer.Channel
import com.torverix.popplayer.GuideActivity

/**
 * Posted by GuideActivity.schedulePrefetch (variant 0): tries the next candidate source, unless
 * the group or the window changed since it was posted.
 */
class PrefetchRunnable(
    private val activity: GuideActivity,
    private val channels: List<Channel>,
    private val windowStart: Long,
    private val variant: Int,
) : Runnable {
    override fun run() {
        if (variant != 0) return
        activity.pendingPrefetch = null
        if (activity.channels !== channels || activity.windowStart != windowStart) return
        activity.prefetchNextSource()
    }
}
