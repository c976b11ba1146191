package app

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.torverix.popplayer.GuideActivity

/**
 * Click on a guide list item. Variant 0: a television group button (target = the group, extra =
 * the activity) selects that group. Variant 1: an option of a picker dialog (target = the dialog,
 * extra = the option's action) closes the dialog and runs the action.
 */
class ItemClickListener(private val target: Any, private val variant: Int, private val extra: Any) : View.OnClickListener {
    @Suppress("UNCHECKED_CAST")
    override fun onClick(v: View) {
        when (variant) {
            0 -> GuideActivity.applyGroupSelection(target as GuideGroup, extra as GuideActivity)
            1 -> {
                (target as AlertDialog).dismiss()
                (extra as () -> Unit)()
            }
        }
    }
}
