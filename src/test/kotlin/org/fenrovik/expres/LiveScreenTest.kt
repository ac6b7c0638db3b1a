/*
 * Drives the phone live screen against the stub server. Before each test, stub slot 0 is selected,
 * ExpresActivity is opened, and the test waits until the title reads Letná noc. The stub.slot
 * system property picks the song the stub serves, so a test switches to another song by changing
 * it and then running the screen's 10 s reload. The tests cover liking, favourites, overlapping
 * reloads, the video button and playlist rows, and they read the votes the stub received through
 * StubServer.votes().
 */
package org.fenrovik.expres

import android.os.AsyncTask
import android.view.View
import java.util.concurrent.CountDownLatch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.fenrovik.expres.activities.ExpresActivity
import org.fenrovik.expres.activities.TrackDetailActivity
import org.fenrovik.expreslib.db.FavouriteDbHelper
import org.fenrovik.expreslib.db.LikeDbHelper
import org.fenrovik.expreslib.model.StreamItem
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** The live screen (phone) against the stub, whose playlist is held at "Letná noc". */
@RunWith(RobolectricTestRunner::class)
class LiveScreenTest : AppTest() {

    private lateinit var activity: ExpresActivity

    @Before
    fun openLiveScreen() {
        startStub()
        // The property is process-wide and likeIsStoredAndSentOnce leaves it at 1, so it is reset
        // here before every test.
        System.setProperty("stub.slot", "0")
        bindStreamService()
        activity = Robolectric.buildActivity(ExpresActivity::class.java).setup().get()
        assertTrue(waitFor { text(R.id.player_song_title) == "Letná noc" })
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** The live screen's next 10 s reload, which hands it a new item even for the same song. */
    private fun reload() {
        // The reference is kept to compare identity after the reload; an equals check could stay
        // true when the song does not change.
        val shown = activity.streamItem
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        assertTrue(waitFor { activity.streamItem !== shown })
    }


    @Test
    fun showsCurrentSongAndRecentPlaylist() {
        assertEquals("Modrá Hmla", text(R.id.player_song_artist))
        val playlist = activity.findViewById<RecyclerView>(R.id.playlist_recycler)
        assertTrue(waitFor { playlist.adapter!!.itemCount >= 10 })
        assertTrue(shownTexts(activity).contains("Posledný vlak"))
    }

    @Test
    fun likeIsStoredAndSentOnce() {
        tap(activity.findViewById(R.id.ltLike))
        // The stub records each vote as type|song|artist.
        assertTrue(waitFor { StubServer.votes().contains("like|Letná noc|Modrá Hmla") })
        assertEquals(true, koin(LikeDbHelper::class.java).getStreamItemBySongAndInterpret("Letná noc", "Modrá Hmla")?.liked)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.button_liked).visibility)
        val dislike = activity.findViewById<View>(R.id.ltDislike)
        // Once the song is liked, dislike cannot be used: it is either hidden or disabled.
        assertFalse(dislike.isShown && dislike.isEnabled)
        // Exactly one vote for this song shows that the like was sent once, not once per tap or
        // per refresh.
        assertEquals(1, StubServer.votes().count { it.endsWith("|Letná noc|Modrá Hmla") })
        // Seeds a stored dislike for the slot-1 song, so after the reload the screen must show
        // disliked from the database without any tap.
        koin(LikeDbHelper::class.java).createLike(StreamItem(song = "Kým svitá", interpret = "Pavol Brezina"), false)
        System.setProperty("stub.slot", "1")
        reload()
        assertEquals("Kým svitá", text(R.id.player_song_title))
        // For the disliked song, liked is hidden and disliked is shown.
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(R.id.button_liked, R.id.button_disliked).map { activity.findViewById<View>(it).visibility })
    }

    @Test
    fun favouriteIsAddedAndRemoved() {
        val favourites = koin(FavouriteDbHelper::class.java)
        tap(activity.findViewById(R.id.player_favourites_button))
        // Waits for background work so the stored favourite can be looked up.
        awaitBackground()
        assertNotNull(favourites.getStreamItemBySongAndInterpret("Letná noc", "Modrá Hmla"))
        // After the reload, the screen shows player_favourites_added for this song, and that view
        // is tapped to remove the favourite.
        reload()
        tap(activity.findViewById(R.id.player_favourites_added))
        awaitBackground()
        assertNull(favourites.getStreamItemBySongAndInterpret("Letná noc", "Modrá Hmla"))
        // After removal, the add button is visible again.
        assertTrue(activity.findViewById<View>(R.id.player_favourites_button).isShown)
    }

    @Test
    fun reloadDuringTheTenSecondReloadKeepsOnePoll() {
        val playlist = (app as App).loadPlaylistLiveData
        var loads = 0
        playlist.observeForever { loads++ }
        // The 10 s reload is held in flight while the screen reloads at once, as a pull does.
        val gate = CountDownLatch(1)
        // Occupying AsyncTask's serial executor holds anything queued behind it until the latch is
        // counted down.
        AsyncTask.SERIAL_EXECUTOR.execute { gate.await() }
        // 11 s passes the 10 s mark, so the timed reload fires and waits in the queue.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS)
        playlist.reloadImmediately()
        gate.countDown()
        ShadowLooper.idleMainLooper()
        awaitBackground()
        // From here on, one more 10 s period must bring exactly one load; a second poll left over
        // from the overlap would make it two.
        val before = loads
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        awaitBackground()
        assertEquals(1, loads - before)
    }

    @Test
    fun videoButtonOpensYoutubeWithParsedId() {
        installBrowser()
        tap(activity.findViewById(R.id.player_play_yt))
        val intent = shadowOf(activity).nextStartedActivity
        // The started intent carries the video id parsed from the song's link.
        assertTrue(intent.dataString!!.contains("qW3eR5tY7u1"))
    }

    @Test
    fun playlistRowOpensTrackDetail() {
        val playlist = activity.findViewById<RecyclerView>(R.id.playlist_recycler)
        waitFor { playlist.childCount > 1 }
        // Takes the first child that has a click listener, skipping rows that have none.
        val row = (0 until playlist.childCount).map { playlist.getChildAt(it) }.first { it.hasOnClickListeners() }
        row.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(TrackDetailActivity::class.java.name, intent.component!!.className)
    }
}
