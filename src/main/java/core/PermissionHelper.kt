package core

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object PermissionHelper {
    @JvmStatic
    fun isGranted(context: Context): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled()

    /**
     * An Application cannot show the system permission dialog: the request is answered with the
     * permission's current state (a null permission needs no grant on this SDK).
     */
    @JvmStatic
    fun request(context: Context, permission: String?, callback: PermissionCallback) {
        callback.onResult(permission == null ||
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)
    }
}
