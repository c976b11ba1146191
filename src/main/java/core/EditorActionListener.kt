package core

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.torverix.popplayer.MagicSearchActivity

/** Variante 2: la acción Buscar del teclado (o Intro) abre la lista con el modo elegido. */
class EditorActionListener(private val activity: MagicSearchActivity, private val variant: Int) :
    TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        when (variant) {
            2 -> if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
            ) {
                activity.selectMode(activity.modeIndex)
                return true
            }
        }
        return false
    }
}
