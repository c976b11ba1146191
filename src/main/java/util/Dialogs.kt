package util

import android.app.Activity
import android.content.ContextWrapper
import androidx.appcompat.app.AlertDialog

/** Dialog helpers shared by the guide screen's pickers. */
object Dialogs {
    /** Shows the dialog unless the activity it belongs to is finishing or already destroyed. */
    fun show(dialog: AlertDialog) {
        var context = dialog.context
        while (context is ContextWrapper && context !is Activity) context = context.baseContext
        if (context is Activity && (context.isFinishing || context.isDestroyed)) return
        dialog.show()
    }
}
