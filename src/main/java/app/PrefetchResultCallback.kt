package app

import com.torverix.popplayer.Channel
import com.torverix.popplayer.GuideActivity
import okhttp3.Call

/**
 * Result of a prefetched candidate source (variant 3), brought to the main thread. Dropped when
 * the activity is gone, another prefetch replaced this one or the group changed. Programmes join
 * the shown guide, the candidate becomes the playlist's saved source, and while the guide is
 * incomplete the next candidate is tried. With nothing shown yet, a failure takes the normal
 * "no guide" path, which tries the next candidate too.
 */
class PrefetchResultCallback(
    private val activity: GuideActivity,
    private val call: Call,
    private val channels: List<Channel>,
    private val candidate: EpgCandidate,
    private val variant: Int,
) : (GuideData?) -> Unit {
    override fun invoke(result: GuideData?) {
        if (variant != 3) return
        activity.runOnUiThread {
            if (activity.isDestroyed || activity.prefetchJob !== call || activity.channels !== channels) return@runOnUiThread
            activity.prefetchJob = null
            activity.prefetchIndex++
            if (result?.hasProgrammes() == true) {
                activity.sourceInfo = candidate.info
                EpgLoader.saveSource(activity, activity.playlistKey, candidate)
                val merged = GuideData.merge(activity.guideData, result)!!
                activity.applySource(merged, true)
                if (!merged.isComplete()) GuideActivity.schedulePrefetch(activity)
            } else if (activity.guideData == null) activity.onSourceLoaded(null)
            else GuideActivity.schedulePrefetch(activity)
        }
    }
}
