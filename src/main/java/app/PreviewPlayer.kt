/*
 * Keeps at most one ExoPlayer behind the preview view, creating it on the first play and releasing
 * it on stop. Changing channels reuses the same player with a new media item, while play with the
 * current URL does nothing. url records what is loaded. The listener reports readiness with that
 * URL and errors as failures, without stopping the player.
 */
package app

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
import com.torverix.popplayer.ApiClient
import com.torverix.popplayer.Channel
import com.torverix.popplayer.PlayerRetryPolicy

/**
 * The television guide's live preview of the focused channel, built like PlayerActivity's player
 * (shared OkHttp client, so the DNS mode applies; the program's retry policy). The player exists
 * only while something plays; stop releases it. Playback state goes to the callback.
 */
class PreviewPlayer(private val view: PlayerView, private val callback: (Result<String>) -> Unit) {
    /**
     * Null whenever nothing plays; play creates it and stop clears it.
     */
    private var player: ExoPlayer? = null
    private var url: String? = null

    init {
        view.useController = false
    }

    fun play(channel: Channel) {
        // Only skips while a player exists, so after stop the same channel starts again.
        if (player != null && url == channel.streamUrl) return
        val exo = player ?: build().also { player = it }
        url = channel.streamUrl
        exo.setMediaItem(MediaItem.fromUri(channel.streamUrl))
        exo.prepare()
        exo.playWhenReady = true
    }

    /** Releases the player, then runs [after]. */
    fun stop(after: Runnable?) {
        player?.release()
        player = null
        url = null
        // Unhooks the released player from the view so it no longer renders it.
        view.player = null
        // Runs synchronously after the release, so the callback sees the player already gone.
        after?.run()
    }

    private fun build(): ExoPlayer {
        val context = view.context
        // HTTP goes through the shared OkHttp client. DefaultDataSource still serves non-HTTP
        // URIs.
        val mediaSourceFactory = DefaultMediaSourceFactory(context)
            .setDataSourceFactory(DefaultDataSource.Factory(context, OkHttpDataSource.Factory(ApiClient.http)))
            .setLoadErrorHandlingPolicy(PlayerRetryPolicy())
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build()
        return ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaSourceFactory)
            .setAudioAttributes(audioAttributes, true)
            .build().also { exo ->
                view.player = exo
                exo.addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        // Fires every time the state reaches READY, rebuffering included, and
                        // passes the URL loaded at that moment.
                        if (playbackState == Player.STATE_READY) callback(Result.success(url.orEmpty()))
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        callback(Result.failure(error))
                    }
                })
            }
    }
}
