package app

import android.view.View
import android.widget.TextView
import com.torverix.popplayer.GuideActivity
import com.torverix.popplayer.R
import org.json.JSONObject
import java.util.TimeZone

/**
 * Variant 2 (target = the preview's hint text): the preview player reports playback; the hint
 * hides while a channel plays and says so when it can't. Variant 3 (target = the activity): the
 * Xtream account answer; its server time zone is the one catch-up URLs are written in.
 */
class UiCallback(private val target: Any, private val variant: Int) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        when (variant) {
            2 -> (target as TextView).apply {
                visibility = if (result.isSuccess) View.GONE else View.VISIBLE
                if (result.isFailure) setText(R.string.guide_preview_error)
            }
            3 -> {
                val activity = target as GuideActivity
                val zone = result.getOrNull()?.let {
                    runCatching { JSONObject(it).getJSONObject("server_info").optString("timezone") }.getOrNull()
                }
                if (!zone.isNullOrEmpty()) activity.runOnUiThread { activity.archiveZone = TimeZone.getTimeZone(zone) }
            }
        }
    }
}
