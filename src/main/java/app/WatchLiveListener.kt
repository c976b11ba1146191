package app

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import com.torverix.popplayer.GuideActivity
import com.torverix.popplayer.PlayerActivity

/** "Ver en directo" in the programme details (variant 2): the channel at that row plays live. */
class WatchLiveListener(private val activity: GuideActivity, private val channelIndex: Int, private val variant: Int) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (variant) {
            2 -> activity.channels.getOrNull(channelIndex)?.let { watch(activity, it.streamUrl, it.name) }
        }
    }

    companion object {
        /** Opens the program's player on a stream, as the channel list does. */
        fun watch(context: Context, url: String, title: String) {
            context.startActivity(
                Intent(context, PlayerActivity::class.java)
                    .putExtra(PlayerActivity.EXTRA_URL, url)
                    .putExtra(PlayerActivity.EXTRA_TITLE, title),
            )
        }
    }
}
