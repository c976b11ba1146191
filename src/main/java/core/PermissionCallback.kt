package core

import android.util.Log

/** Result of PermissionHelper.request; [kind] 1: the start-up check of the notification permission. */
class PermissionCallback(private val kind: Int) {
    fun onResult(granted: Boolean) {
        when (kind) {
            1 -> Log.i("FootballApplication", "Permiso de notificaciones: " + if (granted) "concedido" else "denegado")
        }
    }
}
