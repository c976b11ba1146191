package app

import com.torverix.popplayer.GuideActivity

/**
 * Television refresh while the guide is in front (variant 2): the now-playing panel and its
 * progress are brought up to date every 30 seconds. onPause removes it.
 */
class RefreshRunnable(private val activity: GuideActivity, private val variant: Int) : Runnable {
    override fun run() {
        if (variant != 2) return
        activity.updateNowPlaying()
        activity.rows.removeCallbacks(this)
        activity.rows.postDelayed(this, 30_000L)
    }
}
