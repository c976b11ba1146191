package app

import com.torverix.popplayer.GuideActivity

/** Last link of the source chain (variant 3): the playlist source's result joins the data so far. */
class SourceResultCallback(private val activity: GuideActivity, private val variant: Int, private val gathered: GuideData?) :
    (GuideData?) -> Unit {
    override fun invoke(result: GuideData?) {
        when (variant) {
            3 -> activity.onSourceLoaded(GuideData.merge(gathered, result))
        }
    }
}
