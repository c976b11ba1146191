package core

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.torverix.popplayer.ActivationActivity
import com.torverix.popplayer.DataHolder
import com.torverix.popplayer.Prefs

/**
 * The base activity of the guide, catalogue, search and profile screens, with the one readiness
 * gate that they call under several names: without an activated playlist (none in [DataHolder], none saved by
 * [Prefs]) it opens [ActivationActivity], finishes and returns false.
 */
open class BaseActivity : AppCompatActivity() {
    fun ensureReady(): Boolean {
        if (DataHolder.playlist != null || Prefs.loadPlaylist(this) != null) return true
        startActivity(Intent(this, ActivationActivity::class.java))
        finish()
        return false
    }

    fun canStart(): Boolean = ensureReady()

    fun canProceed(): Boolean = ensureReady()

    fun checkReady(): Boolean = ensureReady()
}
