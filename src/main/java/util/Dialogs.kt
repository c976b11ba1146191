package util

import android.app.Activity
import android.content.ContextWrapper
import androidx.appcompat.app.AlertDialog

/** Dialog helpers shared by the screens. */
object Dialogs {
    /** Shows [dialog] unless its activity is already finishing or destroyed. */
    @JvmStatic
    fun show(dialog: AlertDialog) {
        var ctx = dialog.context
        while (ctx !is Activity && ctx is ContextWrapper) ctx = ctx.baseContext
        if (ctx is Activity && (ctx.isFinishing || ctx.isDestroyed)) return
        dialog.show()
    }
}
