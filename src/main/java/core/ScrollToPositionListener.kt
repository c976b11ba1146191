package core

import android.view.View
import com.torverix.popplayer.OptimizeActivity

/** Variante 2: en la primera maquetación de la lista de perfiles se desplaza a [position]. */
class ScrollToPositionListener(
    private val position: Int,
    private val variant: Int,
    private val activity: OptimizeActivity
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
        when (variant) {
            2 -> {
                v.removeOnLayoutChangeListener(this)
                activity.rvProfiles.scrollToPosition(position)
            }
        }
    }
}
