package app

import androidx.recyclerview.widget.RecyclerView
import com.torverix.popplayer.GuideActivity

/** Scrolling the rows (and their first layout) asks for a prefetch of further guide sources. */
class GuideScrollListener(private val activity: GuideActivity) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        GuideActivity.schedulePrefetch(activity)
    }
}
