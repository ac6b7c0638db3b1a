package org.fenrovik.expres

import android.app.NotificationManager
import android.media.session.MediaSession
import android.support.v4.media.session.MediaSessionCompat
import com.google.android.exoplayer2.SimpleExoPlayer
import org.fenrovik.expres.services.StreamService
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

    private fun <T> field(service: StreamService, name: String): T =
        StreamService::class.java.getDeclaredField(name).apply { isAccessible = true }.get(service) as T

    /** What the system hands a session's commands to: the framework session's callback. */
    private fun sessionCallback(service: StreamService): MediaSession.Callback {
        val session = field<MediaSessionCompat>(service, "mediaSession").mediaSession as MediaSession
        val handler = MediaSession::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(session)
        return handler.javaClass.getDeclaredField("mCallback").apply { isAccessible = true }.get(handler) as MediaSession.Callback
    }

    @Test
    fun sessionPlayStartsTheStreamWithItsNotificationAndPausePausesIt() {
        startStub()
        val service = bindStreamService()
        val player = field<SimpleExoPlayer>(service, "player")
        sessionCallback(service).onPlay()
        assertTrue(service.isStarted && player.playWhenReady)
        assertTrue(player.currentMediaItem!!.playbackProperties!!.uri.toString().endsWith("/128.mp3"))
        val notifications = service.getSystemService(NotificationManager::class.java)
        assertTrue(waitFor { shadowOf(notifications).allNotifications.isNotEmpty() })
        sessionCallback(service).onPause()
        assertFalse(player.playWhenReady)
    }
}
