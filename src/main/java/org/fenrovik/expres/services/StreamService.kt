/*
 * Plays a single network audio stream from a media browser service, with a media session and a
 * foreground notification. Play, pause and stop commands from the session and the notification
 * both pass through controlDispatcher into onPlay, onPause and onStop. These handlers manage the
 * headphone-unplug receiver, the data-time tracker, foreground start and player preparation. After
 * a start command, the service observes the app's playlist LiveData and copies the current song,
 * artist and artwork into notifSong, notifArtist and notifLargeIcon. The metadata provider and the
 * notification adapter both read those fields, and invalidateNotification refreshes both after any
 * change.
 */
package org.fenrovik.expres.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ServiceLifecycleDispatcher
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultControlDispatcher
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util

import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import org.koin.android.ext.android.getKoin
import org.fenrovik.expres.App
import org.fenrovik.expres.R
import org.fenrovik.expres.activities.ExpresActivity
import org.fenrovik.expres.utils.AnalyticsUtils
import org.fenrovik.expres.utils.BuildUtils
import org.fenrovik.expreslib.ExpresPreferences
import org.fenrovik.expreslib.model.Stream
import org.fenrovik.expreslib.utils.UsedDataTimeTracker

class StreamService : MediaBrowserServiceCompat(), LifecycleOwner {
	private lateinit var mediaSession: MediaSessionCompat
	private lateinit var playerNotificationManager: PlayerNotificationManager
	private lateinit var player: SimpleExoPlayer
	/**
	 * Each lifecycle override calls this dispatcher before its super call so the service's
	 * Lifecycle moves through its states. That Lifecycle is the owner that keeps the playlist
	 * observer active.
	 */
	private val mDispatcher = ServiceLifecycleDispatcher(this)
	private val becomingNoisyIntentFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
	private val becomingNoisyBroadcastReceiver = BecomingNoisyReceiver()
	private val prefs: ExpresPreferences by lazy { getKoin().get() }
	private val tracker: UsedDataTimeTracker by lazy { getKoin().get() }
	private val app: App
		get() = application as App

	/**
	 * Set by the first onPlay, which starts the foreground service and attaches the notification.
	 * It is cleared when the notification is cancelled or the service is destroyed, so the next
	 * play repeats that setup.
	 */
	var isStarted: Boolean = false
	var notifSong: String? = null
	var notifArtist: String? = null
	var notifLargeIcon: Bitmap? = null
	// Picasso holds a target weakly, so the one loading the current artwork is kept here.
	private var notifIconTarget: Target? = null
	/**
	 * A new source is built on every read, so each onPlay prepares from the streamQuality URL
	 * current at that moment.
	 */
	private val mediaSource: MediaSource
		get() {
			val dataSourceFactory = DefaultHttpDataSourceFactory(Util.getUserAgent(this, getString(R.string.app_name)))
			return ProgressiveMediaSource.Factory(dataSourceFactory)
				.createMediaSource(Uri.parse(prefs.streamQuality.url))
		}
	private val mediaMetadata: MediaMetadataCompat
		get() = MediaMetadataCompat.Builder()
			.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, notifLargeIcon)
			.putText(MediaMetadataCompat.METADATA_KEY_TITLE, notifSong)
			.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, notifSong)
			.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, notifArtist)
			.build()
	/**
	 * Both overrides return true to report the command as handled, so they replace the player
	 * calls the dispatcher would otherwise make. The same dispatcher is installed on the session
	 * connector and on the notification manager, so both sources share one path.
	 */
	private val controlDispatcher = object : DefaultControlDispatcher() {
		override fun dispatchSetPlayWhenReady(player: Player, playWhenReady: Boolean): Boolean {
			if (playWhenReady) onPlay() else onPause()
			return true
		}

		override fun dispatchStop(player: Player, reset: Boolean): Boolean {
			onStop(reset)
			return true
		}
	}

	override fun onCreate() {
		mDispatcher.onServicePreSuperOnCreate()
		super.onCreate()

		//init notification channel for api >= 26
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			val notificationManager = ContextCompat.getSystemService(this, NotificationManager::class.java)
			notificationManager?.createNotificationChannel(
				NotificationChannel(
					CHANNEL_NAME_EXPRES_ID,
					getString(R.string.app_name),
					NotificationManager.IMPORTANCE_LOW
				).apply {
					this.setShowBadge(false)
				}
			)
		}

		val mediaButtonReceiver = ComponentName(this, MediaButtonReceiver::class.java)

		val mediaButtonPendingIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(
			this,
            PlaybackStateCompat.ACTION_PLAY_PAUSE
		)
		// The media-button receiver and pending intent let hardware play/pause buttons reach this
		// session. The session activity opens ExpresActivity.
		mediaSession = MediaSessionCompat(
			baseContext,
			packageName,
			mediaButtonReceiver,
			mediaButtonPendingIntent
		).apply {
			setMediaButtonReceiver(mediaButtonPendingIntent)
			setSessionActivity(PendingIntent.getActivity(this@StreamService, 1, Intent(this@StreamService, ExpresActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT))
			isActive = true
		}
		// Connected MediaBrowserCompat clients obtain the session through this token.
		sessionToken = mediaSession.sessionToken

		player = SimpleExoPlayer.Builder(this).build()
		val playerAttributes = AudioAttributes.Builder()
			.setUsage(C.USAGE_MEDIA)
			.setContentType(C.CONTENT_TYPE_MUSIC)
			.build()
		// Passing true makes the player handle audio focus itself.
		player.setAudioAttributes(playerAttributes, true)

		MediaSessionConnector(mediaSession).apply {
			setControlDispatcher(controlDispatcher)
			setMediaMetadataProvider(object : MediaSessionConnector.MediaMetadataProvider {
				override fun getMetadata(player: Player): MediaMetadataCompat {
					return mediaMetadata
				}
			})
			setPlayer(player)
		}

		// This must run after mediaSession and player are set, because the notification manager's
		// init reads mediaSession.sessionToken.
		playerNotificationManager = CustomPlayerNotificationManager()

		AnalyticsUtils.logStartStream(this)
	}

	override fun onGetRoot(
		clientPackageName: String,
		clientUid: Int,
		rootHints: Bundle?
	): BrowserRoot? {
		return BrowserRoot(
			getString(R.string.app_name),
			null
		)
	}

	override fun onLoadChildren(
		parentId: String,
		result: Result<MutableList<MediaBrowserCompat.MediaItem>>
	) {
		// Browsing returns no items for any parent id, so clients can only control playback
		// through the session.
		result.sendResult(mutableListOf())
	}

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		mDispatcher.onServicePreSuperOnStart()
		super.onStartCommand(intent, flags, startId)
		// Routes a media-button intent, if the start intent carries one, to the session's
		// callbacks.
		MediaButtonReceiver.handleIntent(mediaSession, intent)
		// Starts the playlist observer, which is bound to this service's lifecycle.
		startRepeatingTask()
		// The system does not recreate the service on its own after killing it.
		return START_NOT_STICKY
	}

	override fun onDestroy() {
		mDispatcher.onServicePreSuperOnDestroy()
		// The notification is detached before the session and player are released.
		playerNotificationManager.setPlayer(null)
		mediaSession.apply {
			isActive = false
			release()
		}
		player.release()
		isStarted = false
		super.onDestroy()
	}

	override fun onTaskRemoved(rootIntent: Intent?) {
		super.onTaskRemoved(rootIntent)
		// Removing the task stops the player only when it is paused; playback that is running
		// continues.
		if (!player.playWhenReady) {
			player.stop()
		}
	}

	override fun onBind(intent: Intent): IBinder? {
		mDispatcher.onServicePreSuperOnBind()
		return super.onBind(intent)
	}

	@Suppress("DEPRECATION")
	override fun onStart(intent: Intent?, startId: Int) {
		mDispatcher.onServicePreSuperOnStart()
		super.onStart(intent, startId)
	}

	override fun getLifecycle(): Lifecycle {
		return mDispatcher.lifecycle
	}

	private fun onPause() {
		// Unregistering a receiver that is not registered throws, which happens on a pause while
		// already paused, so the failure is ignored.
		runCatching { unregisterReceiver(becomingNoisyBroadcastReceiver) }
		tracker.stopTracking()
		player.playWhenReady = false
	}

	private fun onPlay() {
		// Registering on every play is wrapped the same way as the unregister calls.
		runCatching { registerReceiver(becomingNoisyBroadcastReceiver, becomingNoisyIntentFilter) }
		if (!isStarted) {
			// Starting as a foreground service gives the notification listener time to call
			// startForeground once the notification is posted.
			ContextCompat.startForegroundService(
				this@StreamService, Intent(
					this@StreamService,
					StreamService::class.java
				)
			)
			playerNotificationManager.setPlayer(player)
			isStarted = true
		}
		tracker.startTracking()
		// Play always re-prepares a fresh source instead of resuming the old buffer.
		player.prepare(mediaSource)
		player.playWhenReady = true
	}

	private fun onStop(reset: Boolean) {
		runCatching { unregisterReceiver(becomingNoisyBroadcastReceiver) }
		tracker.stopTracking()
		playerNotificationManager.setPlayer(null)
		player.stop(reset)
	}

	private fun startRepeatingTask() {
		app.loadPlaylistLiveData.observe(this, object : Observer<Stream> {
			override fun onChanged(t: Stream) {
				t.current?.also {
					// Artwork is reloaded only when song or artist changes. For example, a
					// repeated update with the same pair does nothing.
					if (!(notifSong == it.song && notifArtist == it.interpret)) {
						notifSong = it.song
						notifArtist = it.interpret
						// The old artwork is cleared so the notification never pairs a new title
						// with the previous picture until the load finishes.
						notifLargeIcon = null
						Picasso.get().load(it.thumbDefault).into(object : Target {
							override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
								invalidateNotification()
							}

							override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
								notifLargeIcon = bitmap
								invalidateNotification()
							}

							override fun onBitmapFailed(e: java.lang.Exception?, errorDrawable: Drawable?) {
								// If the thumbnail fails to load, the launcher icon is decoded as
								// the fallback artwork.
								notifLargeIcon = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
								invalidateNotification()
							}
						}.also { target -> notifIconTarget = target })
					}
				}
			}
		})
	}

	/**
	 * invalidate makes the notification read the adapter's fields again, and setMetadata pushes
	 * the same fields to session clients.
	 */
	private fun invalidateNotification() {
		playerNotificationManager.invalidate()
		mediaSession.setMetadata(mediaMetadata)
	}

	private inner class BecomingNoisyReceiver : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			// Fires when audio output becomes noisy, such as when headphones are unplugged, and
			// pauses without stopping the player.
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY == intent.action)
				onPause()
		}
	}

	inner class CustomPlayerNotificationManager : PlayerNotificationManager(
		this@StreamService,
		CHANNEL_NAME_EXPRES_ID,
		NOTIFICATION_ID, object :
			PlayerNotificationManager.MediaDescriptionAdapter {
			override fun getCurrentContentTitle(player: Player): String {
				// Falls back to an empty title before the first playlist update.
				return notifSong ?: ""
			}

			override fun createCurrentContentIntent(player: Player): PendingIntent {
				// Request code 2 keeps this intent separate from the session activity's intent,
				// which uses request code 1.
				return PendingIntent.getActivity(
					this@StreamService,
					2,
					Intent(this@StreamService, ExpresActivity::class.java),
					PendingIntent.FLAG_UPDATE_CURRENT
				)
			}

			override fun getCurrentContentText(player: Player): String? {
				return notifArtist
			}

			override fun getCurrentLargeIcon(
				player: Player,
				callback: PlayerNotificationManager.BitmapCallback
			): Bitmap? {
				// The current bitmap is returned at once and the callback is never used. A later
				// artwork arrives through invalidateNotification instead.
				return notifLargeIcon
			}

		}, object : PlayerNotificationManager.NotificationListener {
			override fun onNotificationPosted(
				notificationId: Int,
				notification: Notification,
				ongoing: Boolean
			) {
				// While playing, the notification is ongoing and the service stays in the
				// foreground. Once paused, the service leaves the foreground but keeps the
				// notification, so the user can swipe it away.
				if (ongoing) {
					// Make sure the service will not get destroyed while playing media.
					startForeground(notificationId, notification)
				} else {
					// Make notification cancellable.
					stopForeground(false)
				}
			}

			override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
				// Dismissing the notification ends the service. Resetting isStarted lets a later
				// play start it again.
				stopForeground(true)
				stopSelf()
				isStarted = false
			}
		}
	) {

		init {
			setSmallIcon(if(BuildUtils.isLollipopOrHigher()) R.drawable.logo_notif else R.mipmap.logo_notif_color)
			setUseNavigationActions(false)
			// Zero increments hide the fast-forward and rewind buttons.
			setFastForwardIncrementMs(0)
			setRewindIncrementMs(0)
			setUseChronometer(false)
			setVisibility(Notification.VISIBILITY_PUBLIC)
			setUseStopAction(true)
			setPriority(NotificationCompat.PRIORITY_LOW)
			setUsePlayPauseActions(true)
			setMediaSessionToken(mediaSession.sessionToken)
			setControlDispatcher(controlDispatcher)
		}

		// The compact view shows at most two actions: pause while playWhenReady is true or play
		// otherwise, followed by stop. For example, with actions [play, pause, stop] while
		// playing, the result is [1, 2]. The array is sized 3 but trimmed to count.
		override fun getActionIndicesForCompactView(
			actionNames: MutableList<String>,
			player: Player
		): IntArray {
			val pauseIndex = actionNames.indexOf(PlayerNotificationManager.ACTION_PAUSE)
			val playIndex = actionNames.indexOf(PlayerNotificationManager.ACTION_PLAY)
			val stopIndex = actionNames.indexOf(PlayerNotificationManager.ACTION_STOP)
			val indices = IntArray(3)
			var count = 0
			if (pauseIndex != -1 && player.playWhenReady) { // Use pause if playing.
				indices[count++] = pauseIndex
			} else if (playIndex != -1 && !player.playWhenReady) { // Use play if paused.
				indices[count++] = playIndex
			}
			if (stopIndex != -1) {
				indices[count++] = stopIndex
			}
			return indices.copyOf(count)
		}

	}

	companion object {
		/**
		 * Notification channel id shared by channel creation and the notification manager.
		 */
		private const val CHANNEL_NAME_EXPRES_ID = "1002"
		private const val NOTIFICATION_ID = 1
	}
}
