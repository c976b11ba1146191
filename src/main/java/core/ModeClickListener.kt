package core

import android.view.View
import android.widget.AdapterView
import com.torverix.popplayer.MagicSearchActivity

/**
 * Variante 0: el primer clic en una fila elige ese modo; un segundo clic en la misma fila busca
 * con él (como el botón Buscar).
 */
class ModeClickListener(private val activity: MagicSearchActivity, private val variant: Int) :
    AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (variant) {
            0 -> if (position == activity.lastClickedPosition) {
                activity.selectMode(position)
            } else {
                activity.lastClickedPosition = position
                activity.modeIndex = position
            }
        }
    }
}
