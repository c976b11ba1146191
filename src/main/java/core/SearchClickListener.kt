package core

import android.view.View
import com.torverix.popplayer.MagicSearchActivity

/** Variante 3: el botón Buscar abre la lista con el modo elegido. */
class SearchClickListener(private val activity: MagicSearchActivity, private val variant: Int) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        when (variant) {
            3 -> activity.selectMode(activity.modeIndex)
        }
    }
}
