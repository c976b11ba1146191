package app

import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import com.torverix.popplayer.GuideActivity

/**
 * D-pad on a television group button: up and down move along the group list and stay inside it,
 * right opens the group in the grid.
 */
class GroupKeyListener(
    private val index: Int,
    private val groupList: LinearLayout,
    private val group: GuideGroup,
    private val activity: GuideActivity,
) : View.OnKeyListener {
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return false
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                groupList.getChildAt(index - 1)?.requestFocus()
                true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                groupList.getChildAt(index + 1)?.requestFocus()
                true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                GuideActivity.applyGroupSelection(group, activity)
                true
            }
            else -> false
        }
    }
}
