package app

import android.view.KeyEvent
import android.view.View
import com.torverix.popplayer.GuideActivity

/**
 * D-pad on the television preview (variant 2): left opens the group panel, down goes back to the
 * selected channel's row (the first row when none is selected). Enter is the panel's click.
 */
class PreviewKeyListener(private val activity: GuideActivity, private val variant: Int) : View.OnKeyListener {
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (variant != 2 || event.action != KeyEvent.ACTION_DOWN) return false
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> activity.focusGroupButton()
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                activity.scrollToRow(activity.getFirstRowOffset() + maxOf(activity.selectedRowIndex, 0), null)
                true
            }
            else -> false
        }
    }
}
