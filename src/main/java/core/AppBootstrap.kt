package core

import android.content.Context
import android.os.Build
import com.torverix.popplayer.ApiClient
import java.util.concurrent.Executors
import java.util.concurrent.Future

/*
 * Process-wide start-up, run first by FootballApplication for every process (a screen, an alarm,
 * boot or the recording service): applies the saved DNS choice to the shared HTTP client and
 * joins the image memory caches to Glide. launch runs a task off the main thread.
 */
object AppBootstrap {
    class Config {
        /** Whether notifications need a runtime permission (API 33+). */
        @JvmField var notificationPermissionRequired = false
    }

    @JvmField val config = Config()

    private val background = Executors.newCachedThreadPool()

    @JvmStatic
    fun init(context: Context) {
        ApiClient.configureDns(context)
        ImageCaches.install(context)
        config.notificationPermissionRequired = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    }

    /**
     * Runs [task] at once on the background pool. [scope], [dispatcher] and [start] are optional
     * and passed as null, and [defaults] (58) is the mask saying they are left at their defaults.
     */
    @JvmStatic
    fun launch(context: Context, scope: Any?, dispatcher: Any?, start: Any?, task: Runnable, defaults: Int): Future<*> =
        background.submit(task)
}
