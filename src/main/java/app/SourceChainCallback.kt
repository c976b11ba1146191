package app

import com.torverix.popplayer.GuideActivity
import okhttp3.Call

/**
 * One link of the guide's source chain, receiving a load result. Variant 1 (first = the call,
 * second = the next link) brings the result to the main thread, drops it when the activity is
 * gone or a newer load replaced this call, clears the running load and hands it on. Variant 0
 * (first = preferred URL, second = playlist URL), after the saved source, goes on to the preferred
 * URL. Variant 2 (first = the data gathered so far, second = playlist URL), after the preferred
 * URL, goes on to the playlist's own source with both merged.
 */
class SourceChainCallback(
    private val activity: GuideActivity,
    private val first: Any?,
    private val second: Any?,
    private val variant: Int,
) : (GuideData?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(result: GuideData?) {
        when (variant) {
            1 -> activity.runOnUiThread {
                if (activity.isDestroyed || activity.loadingJob !== first as Call) return@runOnUiThread
                activity.loadingJob = null
                (second as (GuideData?) -> Unit)(result)
            }
            0 -> activity.loadSource(result, first as String?, second as String?)
            2 -> GuideActivity.loadPlaylistSource(second as String?, activity, GuideData.merge(first as GuideData?, result))
        }
    }
}
