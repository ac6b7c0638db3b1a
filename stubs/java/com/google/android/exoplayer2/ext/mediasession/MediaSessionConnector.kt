// Stand-in for ExoPlayer's media session extension (MediaSessionConnector), which no registry serves
// at the ExoPlayer version the app uses (2.14.2): written from the app's calls in StreamService and
// the controller reads in DrawerActivity. Session play/pause/stop go to the control dispatcher; the
// player's state and the provider's metadata are pushed to the session on every player change.
package com.google.android.exoplayer2.ext.mediasession

import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.DefaultControlDispatcher
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline

class MediaSessionConnector(private val mediaSession: MediaSessionCompat) {

    interface MediaMetadataProvider {
        fun getMetadata(player: Player): MediaMetadataCompat
    }

    private var player: Player? = null
    private var controlDispatcher: ControlDispatcher = DefaultControlDispatcher()
    private var metadataProvider: MediaMetadataProvider? = null

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) = invalidate()
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) = invalidate()
        override fun onPlaybackParametersChanged(parameters: PlaybackParameters) = invalidate()
        override fun onTimelineChanged(timeline: Timeline, reason: Int) = invalidate()
        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int
        ) = invalidate()
    }

    init {
        // Media buttons reach these through Callback.onMediaButtonEvent, which checks the actions.
        mediaSession.setCallback(object : MediaSessionCompat.Callback() {
            override fun onPlay() {
                player?.let { controlDispatcher.dispatchSetPlayWhenReady(it, true) }
            }

            override fun onPause() {
                player?.let { controlDispatcher.dispatchSetPlayWhenReady(it, false) }
            }

            override fun onStop() {
                player?.let { controlDispatcher.dispatchStop(it, false) }
            }
        })
    }

    fun setControlDispatcher(controlDispatcher: ControlDispatcher) {
        this.controlDispatcher = controlDispatcher
    }

    fun setMediaMetadataProvider(provider: MediaMetadataProvider?) {
        metadataProvider = provider
        invalidate()
    }

    fun setPlayer(player: Player?) {
        this.player?.removeListener(playerListener)
        this.player = player
        player?.addListener(playerListener)
        invalidate()
    }

    /**
     * With no player this stub leaves the session state unchanged, whereas the library's connector
     * publishes STATE_NONE.
     */
    private fun invalidate() {
        val player = player ?: return
        val playWhenReady = player.playWhenReady
        val state = when (player.playbackState) {
            Player.STATE_BUFFERING ->
                if (playWhenReady) PlaybackStateCompat.STATE_BUFFERING else PlaybackStateCompat.STATE_PAUSED
            Player.STATE_READY ->
                if (playWhenReady) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
            Player.STATE_IDLE ->
                if (player.currentTimeline.isEmpty) PlaybackStateCompat.STATE_NONE else PlaybackStateCompat.STATE_STOPPED
            else -> PlaybackStateCompat.STATE_STOPPED // STATE_ENDED
        }
        // The four actions are always offered here; the library's connector builds its actions
        // from the player and its enabled actions.
        mediaSession.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(
                    PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_STOP or PlaybackStateCompat.ACTION_PLAY_PAUSE
                )
                .setState(state, player.currentPosition, player.playbackParameters.speed, SystemClock.elapsedRealtime())
                .build()
        )
        // Without a provider the stub keeps the previous metadata, whereas the library's connector
        // sets empty metadata.
        metadataProvider?.let { mediaSession.setMetadata(it.getMetadata(player)) }
    }
}
