/*
 * Drives StreamService's media session through its framework callback, which it reaches by
 * reflection. It then checks the player and its stream address, the time and data counters in
 * preferences, the notification and its artwork, the play button of ExpresActivity and the Wi-Fi
 * question on a cellular network. Each test starts the stub server and binds a newly created
 * service first. Only tests that need real playback install the MP3 decoder. A tap on the play
 * button is followed by onPlay or onPause by hand, since the tap's command does not reach the
 * session here.
 */
package org.fenrovik.expres

import android.app.NotificationManager
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.robolectric.shadows.ShadowLooper
import android.content.Intent
import android.media.AudioManager
import com.google.android.exoplayer2.Player
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import org.fenrovik.expres.utils.StreamUtils
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import android.widget.ToggleButton
import org.fenrovik.expres.activities.ExpresActivity
import org.robolectric.Robolectric
import android.media.session.MediaSession
import android.support.v4.media.session.MediaSessionCompat
import com.google.android.exoplayer2.SimpleExoPlayer
import org.fenrovik.expres.services.StreamService
import com.squareup.picasso.Picasso
import org.fenrovik.expreslib.ExpresService
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Play and pause through StreamService's media session. Robolectric does not carry a controller's
 * commands to the session nor the session's state back, so the test does that part of the system.
 */
@RunWith(RobolectricTestRunner::class)
class StreamTest : AppTest() {

    /**
     * Reads a private field of StreamService. The cast to T is unchecked, so a wrong type fails
     * only where the value is used.
     */
    private fun <T> field(service: StreamService, name: String): T =
        StreamService::class.java.getDeclaredField(name).apply { isAccessible = true }.get(service) as T

    /** What the system hands a session's commands to: the framework session's callback. */
    private fun sessionCallback(service: StreamService): MediaSession.Callback {
        // The framework session holds a private mCallback object that in turn holds the registered
        // callback in its own mCallback field. These are private names of the platform classes
        // Robolectric runs, so this lookup depends on them.
        val session = field<MediaSessionCompat>(service, "mediaSession").mediaSession as MediaSession
        val handler = MediaSession::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(session)
        return handler.javaClass.getDeclaredField("mCallback").apply { isAccessible = true }.get(handler) as MediaSession.Callback
    }

    @Test
    fun sessionPlayStartsTheStreamWithItsNotificationAndPausePausesIt() {
        startStub()
        // Set after the stub starts and left in place until AppTest.stopApp clears it.
        System.setProperty("stub.slot", "0")
        installMp3Decoder()
        val service = bindStreamService()
        val player = field<SimpleExoPlayer>(service, "player")
        // Goes straight to the session's callback, as a controller's play command would.
        sessionCallback(service).onPlay()
        assertTrue(service.isStarted && player.playWhenReady)
        // No quality is stored in this test, so the address ends in 128.
        // chosenQualityIsUsedByTheNextPlay covers a stored one.
        assertTrue(player.currentMediaItem!!.playbackProperties!!.uri.toString().endsWith("/128.mp3"))
        assertTrue(waitFor { player.isPlaying })
        // Runs 4 s of the device clock while playing, so the counters below have grown.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        // The test expects 512 (2 * 128 * 2) for data at quality 128 and 4000 for the 4 s idled.
        assertEquals(2 * 128 * 2L, prefs.getLong("totalData", 0))
        assertEquals(4000L, prefs.getLong("totalTime", 0))
        val notifications = service.getSystemService(NotificationManager::class.java)
        assertTrue(waitFor { shadowOf(notifications).allNotifications.isNotEmpty() })
        // The system starts the service that asked for it; its notification takes the song's
        // artwork, also when memory is collected while the artwork loads.
        Picasso.get().invalidate(koin(ExpresService::class.java).getStream().execute().body()!!.current!!.thumbDefault)
        // Hands the service the start intent the app sent, as the system would.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 1)
        // The collection on each poll makes the check pass only if the icon still arrives while
        // collections happen.
        assertTrue(waitFor { System.gc(); service.notifLargeIcon != null })
        // The noisy broadcast, sent for example when headphones are unplugged, must pause
        // playback.
        service.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        assertTrue(waitFor { !player.playWhenReady })
        // Closing the task must bring the player back to idle.
        service.onTaskRemoved(null)
        assertTrue(waitFor { player.playbackState == Player.STATE_IDLE })
    }

    @Test
    fun chosenQualityIsUsedByTheNextPlay() {
        startStub()
        // commit writes synchronously, so the value is stored before the service is created and
        // reads it.
        prefs.edit().putInt("streamQuality", 64).commit()
        val service = bindStreamService()
        // No decoder is installed, because only the chosen address is checked, not playback.
        sessionCallback(service).onPlay()
        val player = field<SimpleExoPlayer>(service, "player")
        assertTrue(player.currentMediaItem!!.playbackProperties!!.uri.toString().endsWith("/64.mp3"))
    }

    @Test
    fun playButtonFollowsTheSessionState() {
        startStub()
        installMp3Decoder()
        val service = bindStreamService()
        val activity = Robolectric.buildActivity(ExpresActivity::class.java).setup().get()
        val play = activity.findViewById<ToggleButton>(R.id.play_button)
        // The button is enabled only once the activity has what it needs to play; tapping earlier
        // would fail tap's check.
        assertTrue(waitFor { play.isEnabled })
        tap(play)
        sessionCallback(service).onPlay()
        // The checked state comes from the session state the connector publishes after the player
        // changes.
        assertTrue(waitFor { play.isChecked && field<SimpleExoPlayer>(service, "player").isPlaying })
        tap(play)
        sessionCallback(service).onPause()
        assertTrue(waitFor { !play.isChecked })
    }

    @Test
    fun playingOnCellularAt128AsksAboutWifiUntilCancelled() {
        startStub()
        installMp3Decoder()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val cellular = ShadowNetworkCapabilities.newInstance()
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        // Makes the active network report cellular transport before the service and activity
        // start.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, cellular)
        val service = bindStreamService()
        val activity = Robolectric.buildActivity(ExpresActivity::class.java).setup().get()
        tap(activity.findViewById(R.id.play_button))
        sessionCallback(service).onPlay()
        // The question is shown while playback goes on, as the next check requires.
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        assertTrue(waitFor { field<SimpleExoPlayer>(service, "player").isPlaying })
        // Exactly one dialog is showing, so playback did not ask twice.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing })
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.findViewById<View>(R.id.checkbox_alert_dialog).isShown)
        tap(dialog.findViewById(R.id.cancel_alert_dialog))
        assertFalse(dialog.isShowing)
        // The cancel sets the flag that stops further questions.
        assertTrue(StreamUtils.isHideWifiAlertDialog)
    }
}
