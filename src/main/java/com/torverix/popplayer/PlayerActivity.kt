/*
 * Plays one stream URL from the launching intent in a Media3 ExoPlayer whose loads go through
 * ApiClient.http, with PlayerRetryPolicy deciding load retries. onCreate wires the buttons,
 * optionally records the play in watch history, then builds the player and starts it. onStop
 * releases the player and saves its position in resumePosition, and onStart rebuilds the player
 * and resumes from that position when player is null. The player listener drives two overlays:
 * errorBox on a playback error, and slowDnsBox when buffering lasts SLOW_BUFFER_PROMPT_MS. Both
 * DNS buttons lead to toggleDnsModeAndRetry, which flips the mode and rebuilds the player at the
 * saved position.
 */
package com.torverix.popplayer

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView

/**
 * ExoPlayer (Media3) player for a single stream URL. Loads go through the shared OkHttp
 * client, so the DNS mode chosen in [ApiClient] also applies to playback. On errors an
 * error box with retry and DNS toggle is shown; when buffering stalls for too long a
 * prompt offers to switch DNS mode.
 */
class PlayerActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_TITLE = "title"
        /**
         * Twelve seconds of uninterrupted STATE_BUFFERING before the DNS prompt appears; each new
         * entry into buffering restarts the count.
         */
        private const val SLOW_BUFFER_PROMPT_MS = 12_000L
    }

    private var streamUrl = ""
    private lateinit var playerView: PlayerView
    private lateinit var errorBox: LinearLayout
    private lateinit var slowDnsBox: LinearLayout
    private lateinit var btnSlowDns: Button
    private var player: ExoPlayer? = null
    /**
     * Position in ms carried across player teardown in onStop and restartPlayer, so the rebuilt
     * player seeks back to it; 0 means start from the item's default position.
     */
    private var resumePosition = 0L
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept so cancelSlowBufferPrompt can remove exactly this pending callback; null when no prompt
     * is scheduled.
     */
    private var slowBufferRunnable: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        // Runs before buildPlayer, which hands ApiClient.http to the data source.
        ApiClient.configureDns(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // A missing extra becomes an empty string, which the check below turns into an error box
        // with no DNS retry and no player.
        streamUrl = intent.getStringExtra(EXTRA_URL).orEmpty()
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        if (title.isNotEmpty()) setTitle(title)

        playerView = findViewById(R.id.playerView)
        errorBox = findViewById(R.id.errorBox)
        slowDnsBox = findViewById(R.id.slowDnsBox)
        btnSlowDns = findViewById(R.id.btnSlowDns)
        btnSlowDns.setOnClickListener { toggleDnsModeAndRetry() }
        findViewById<Button>(R.id.btnRetry).setOnClickListener {
            errorBox.visibility = View.GONE
            play()
        }
        findViewById<Button>(R.id.btnDnsMode).setOnClickListener { toggleDnsModeAndRetry() }
        findViewById<Button>(R.id.btnDnsHelp).setOnClickListener { DnsFallbackDialogs.showHelp(this) }

        // No player is built on this path, and onStart also skips building because streamUrl stays
        // empty.
        if (streamUrl.isEmpty()) {
            showError("Dirección de reproducción vacía.", allowDnsRetry = false)
            return
        }
        // Started from the media catalogue (or a series it opened) with watch_history: the play joins
        // its watch history, an episode under its series.
        if (intent.getBooleanExtra("watch_history", false)) DataHolder.playlist?.let { p ->
            core.WatchHistoryStore(this).record(core.WatchHistoryStore.keyFor(p, DataHolder.scope), title, streamUrl,
                intent.getStringExtra("watch_art"), intent.getBooleanExtra("watch_episode", false), intent.getStringExtra("series_id"))
        }
        buildPlayer()
        play()
    }

    private fun buildPlayer() {
        // The OkHttp factory is wrapped in DefaultDataSource, so http(s) loads use the shared
        // client while local URI schemes are still handled.
        val dataSourceFactory = DefaultDataSource.Factory(
            this,
            OkHttpDataSource.Factory(ApiClient.http)
        )
        // Load retries and their backoff come from PlayerRetryPolicy instead of the default
        // policy.
        val mediaSourceFactory = DefaultMediaSourceFactory(this)
            .setDataSourceFactory(dataSourceFactory)
            .setLoadErrorHandlingPolicy(PlayerRetryPolicy())
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build()
        // Passing true to setAudioAttributes lets the player manage audio focus, and noisy
        // handling pauses playback when audio output becomes noisy, such as headphones being
        // unplugged.
        val exo = ExoPlayer.Builder(this)
            .setMediaSourceFactory(mediaSourceFactory)
            .setAudioAttributes(audioAttributes, true)
            .setHandleAudioBecomingNoisy(true).build().also { exo ->
                playerView.player = exo
                playerView.requestFocus()
                exo.addListener(object : Player.Listener {
                    override fun onPlayerError(error: PlaybackException) {
                        cancelSlowBufferPrompt()
                        // Errors that arrive while finishing, or after the player field was
                        // cleared, show neither the error box nor a toast.
                        if (isFinishing || isDestroyed || player == null) return
                        showError("Error de reproducción (${error.errorCodeName}). Comprueba la conexión o inténtalo de nuevo.")
                    }
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        // Any state other than buffering cancels the prompt, so it only appears if
                        // buffering lasts the whole delay.
                        if (playbackState == Player.STATE_BUFFERING) scheduleSlowBufferPrompt() else cancelSlowBufferPrompt()
                    }
                })
            }
        player = exo
    }

    /**
     * The default reads resumePosition at call time, so the retry button resumes from the last
     * saved position.
     */
    private fun play(startPosition: Long = resumePosition) {
        if (isFinishing || isDestroyed) return
        // Returns silently when no player exists, such as between onStop and onStart.
        val exo = player ?: return
        errorBox.visibility = View.GONE
        slowDnsBox.visibility = View.GONE
        exo.setMediaItem(MediaItem.fromUri(streamUrl))
        if (startPosition > 0L) exo.seekTo(startPosition)
        exo.prepare()
        exo.playWhenReady = true
    }

    private fun showError(msg: String, allowDnsRetry: Boolean = true) {
        if (isFinishing || isDestroyed) return
        findViewById<TextView>(R.id.tvError).text = msg
        errorBox.visibility = View.VISIBLE
        val special = Prefs.specialDnsEnabled(this)
        // The label follows the current mode, and the button stays visible while special mode is
        // on even if allowDnsRetry is false, so the user can always switch back.
        findViewById<Button>(R.id.btnDnsMode).apply {
            text = if (special) "Volver al DNS habitual" else "Probar DNS alternativo"
            visibility = if (special || allowDnsRetry) View.VISIBLE else View.GONE
        }
        findViewById<Button>(R.id.btnDnsHelp).visibility =
            if (special || allowDnsRetry) View.VISIBLE else View.GONE
        slowDnsBox.visibility = View.GONE
        // Focus moves to retry so a remote or D-pad can act on it at once.
        errorBox.findViewById<Button>(R.id.btnRetry).requestFocus()
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    private fun toggleDnsModeAndRetry() {
        when {
            // Turning special mode off happens at once; turning it on goes through a dialog and
            // restarts only in its callback, so dismissing it leaves playback untouched.
            Prefs.specialDnsEnabled(this) -> {
                ApiClient.setSpecialDnsEnabled(this, false)
                restartPlayer()
            }
            else -> DnsFallbackDialogs.askToEnable(this) {
                ApiClient.setSpecialDnsEnabled(this, true)
                restartPlayer()
            }
        }
    }

    private fun restartPlayer() {
        if (isFinishing || isDestroyed) return
        cancelSlowBufferPrompt()
        // An ended stream restarts from 0, a live player gives its current position, and otherwise
        // the earlier saved value is kept; for example, a player stopped at 95000 ms is rebuilt
        // and seeks to 95000.
        resumePosition = when {
            player?.playbackState == Player.STATE_ENDED -> 0L
            player != null -> player!!.currentPosition
            else -> resumePosition
        }
        // The old instance is released before a new one is built, so only one player is attached
        // to the view.
        player?.release()
        player = null
        buildPlayer()
        play(resumePosition)
    }

    override fun onPause() {
        super.onPause()
        // Skipped while finishing, because onStop and onDestroy release the player anyway.
        if (!isFinishing) player?.pause()
    }

    override fun onStart() {
        super.onStart()
        // Only true after onStop released the player; on the first start onCreate has already
        // built one, so this is skipped.
        if (player == null && streamUrl.isNotEmpty() && !isFinishing) {
            buildPlayer()
            play(resumePosition)
        }
    }

    override fun onStop() {
        super.onStop()
        cancelSlowBufferPrompt()
        resumePosition = when {
            player?.playbackState == Player.STATE_ENDED -> 0L
            player != null -> player!!.currentPosition
            else -> resumePosition
        }
        player?.release()
        player = null
        // Drops the view's reference to the released player; buildPlayer attaches the next one.
        playerView.player = null
    }

    override fun onDestroy() {
        cancelSlowBufferPrompt()
        // Also clears any other posted callbacks, so none runs on a destroyed activity.
        handler.removeCallbacksAndMessages(null)
        player?.release()
        player = null
        playerView.player = null
        super.onDestroy()
    }

    private fun scheduleSlowBufferPrompt() {
        // Cancelling first keeps at most one prompt pending across repeated buffering transitions.
        cancelSlowBufferPrompt()
        val runnable = Runnable {
            if (isFinishing || isDestroyed) return@Runnable
            val exo = player ?: return@Runnable
            // Rechecked when the task fires, because the state may have changed since it was
            // posted; the prompt never covers a visible error box.
            if (exo.playbackState != Player.STATE_BUFFERING || errorBox.visibility == View.VISIBLE) return@Runnable
            btnSlowDns.text = if (Prefs.specialDnsEnabled(this)) "Volver al DNS habitual" else "Probar DNS alternativo"
            slowDnsBox.visibility = View.VISIBLE
        }
        slowBufferRunnable = runnable
        handler.postDelayed(runnable, SLOW_BUFFER_PROMPT_MS)
    }

    private fun cancelSlowBufferPrompt() {
        slowBufferRunnable?.let { handler.removeCallbacks(it) }
        slowBufferRunnable = null
        // Hiding here means leaving the buffering state also removes a prompt already on screen.
        slowDnsBox.visibility = View.GONE
    }
}
