/*
 * Checks how the like and favourite stores keep, drop and order rows, and how the track detail
 * screen adds and removes a favourite, shares the link and starts the video. It also checks the
 * pure rules that choose a stream image and extract a YouTube id. Tests that open screens start
 * the stub server first, and those that need the player also bind the stream service. The last two
 * tests call the helpers directly. The database helpers are fetched through koin, and the same
 * helpers are used both to seed rows and to read them back.
 */
package org.fenrovik.expres

import android.content.ContentValues
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import org.fenrovik.expres.activities.FavouriteActivity
import org.fenrovik.expres.activities.SplashActivity
import org.fenrovik.expres.activities.TrackDetailActivity
import org.fenrovik.expres.fragment.TrackDetailFragment
import org.fenrovik.expres.utils.StreamUtils
import org.fenrovik.expres.utils.YoutubeUtils
import org.fenrovik.expreslib.db.FavouriteDbHelper
import org.fenrovik.expreslib.db.LikeDbHelper
import org.fenrovik.expreslib.model.StreamItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The stored likes and favourites, and the rules the screens pick songs, images and videos by. */
@RunWith(RobolectricTestRunner::class)
class DataRulesTest : AppTest() {

    /**
     * Builds an item with only a song and an artist; the default artist "X" matches the raw row
     * inserted in the first test.
     */
    private fun song(title: String, interpret: String = "X") = StreamItem(song = title, interpret = interpret)

    @Test
    fun startDeletesLikesOlderThanFourteenDays() {
        startStub()
        val likes = koin(LikeDbHelper::class.java)
        likes.createLike(song("Nová"), true)
        likes.writableDatabase.use { db ->
            val old = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(15)
            // A raw insert is used instead of createLike so that the row's time can be set in the
            // past.
            db.insert("expres_likes", null, ContentValues().apply {
                put("song", "Stará"); put("interpret", "X"); put("time", old.toString()); put("like", 1)
            })
        }
        // Opening the splash screen is what triggers the clean-up; awaitBackground lets it finish
        // before the lookups run.
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        awaitBackground()
        // The old row is gone while the fresh one from createLike stays.
        assertNull(likes.getStreamItemBySongAndInterpret("Stará", "X"))
        assertNotNull(likes.getStreamItemBySongAndInterpret("Nová", "X"))
    }

    @Test
    fun favouritesAreDeduplicatedAndSortedByDateAndByTitle() {
        startStub()
        bindStreamService()
        val favourites = koin(FavouriteDbHelper::class.java)
        // Beta is added twice, and the 5 ms sleep gives each insert a distinct time, so the date
        // order is fixed.
        for (title in listOf("Beta", "Alfa", "Gama", "Beta")) {
            favourites.createFavourite(song(title))
            Thread.sleep(5)
        }
        val activity = Robolectric.buildActivity(FavouriteActivity::class.java).setup().get()
        assertTrue(waitFor { shownTexts(activity).containsAll(listOf("Alfa", "Beta", "Gama")) })
        val byDate = favourites.getAllStreamItems(FavouriteDbHelper.SortColumn.DATE, FavouriteDbHelper.SortOrder.DESC)
        // Newest first: the repeated Beta carries the latest time and leads, then Gama, then Alfa,
        // with no second Beta row.
        assertEquals(listOf("Beta", "Gama", "Alfa"), byDate.map { it.song })
        val byTitle = favourites.getAllStreamItems(FavouriteDbHelper.SortColumn.SONG_TITLE, FavouriteDbHelper.SortOrder.ASC)
        assertEquals(listOf("Alfa", "Beta", "Gama"), byTitle.map { it.song })
        // A null sort column and order still return every row, which is three after the duplicate
        // is merged.
        assertEquals(3, favourites.getAllStreamItems(null, null).size)
        val list = activity.findViewById<RecyclerView>(R.id.favourite_list)
        // The screen's list shows the same three rows as the store.
        assertEquals(3, list.adapter!!.itemCount)
    }

    @Test
    fun trackDetailShowsTheSongAndTogglesItsFavouriteSharesAndPlaysIt() {
        startStub()
        bindStreamService()
        // The title and text extras are the song and the artist, as the favourite lookups below
        // show.
        val intent = Intent(app, TrackDetailActivity::class.java)
            .putExtra("title", "Letná noc").putExtra("text", "Modrá Hmla")
            .putExtra("url", "https://www.youtube.com/watch?v=qW3eR5tY7u1")
        // Restored after a rotation, the screen keeps one detail.
        val detail = Robolectric.buildActivity(TrackDetailActivity::class.java, intent).setup().recreate().get()
        // A second TrackDetailFragment would appear if the rebuilt activity added a new one
        // alongside the restored one.
        assertEquals(1, detail.supportFragmentManager.fragments.count { it is TrackDetailFragment })
        assertTrue(waitFor { shownTexts(detail).containsAll(listOf("Letná noc", "Modrá Hmla")) })
        val favourites = koin(FavouriteDbHelper::class.java)
        // The first tap stores the song as a favourite and the second tap removes it.
        tap(detail.findViewById(R.id.button_favourite))
        assertNotNull(favourites.getStreamItemBySongAndInterpret("Letná noc", "Modrá Hmla"))
        // Lets main-thread work from the first tap run before the second tap.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        tap(detail.findViewById(R.id.button_favourite))
        assertNull(favourites.getStreamItemBySongAndInterpret("Letná noc", "Modrá Hmla"))
        tap(detail.findViewById(R.id.button_share))
        // Sharing starts a chooser, so the real share intent is read from the chooser's
        // EXTRA_INTENT, and its text is the link.
        val share = shadowOf(detail).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://www.youtube.com/watch?v=qW3eR5tY7u1", share.getStringExtra(Intent.EXTRA_TEXT))
        installBrowser()
        tap(detail.findViewById(R.id.button_play_video))
        // The started intent's data ends with the id taken from the watch link.
        assertTrue(shadowOf(detail).nextStartedActivity.dataString!!.endsWith("qW3eR5tY7u1"))
    }

    @Test
    fun streamImageFollowsTheScreenAndFallsBack() {
        val all = StreamItem(song = "S", interpret = "I", thumbUrl = "u", thumbDefault = "d", thumbMedium = "m", thumbHigh = "h")
        // With every thumbnail present, true picks the medium one and false the high one; thumbUrl
        // is not chosen in either case.
        assertEquals("m", StreamUtils.getStreamImage(true, all))
        assertEquals("h", StreamUtils.getStreamImage(false, all))
        // Without a medium thumbnail, true falls back to the default one.
        assertEquals("d", StreamUtils.getStreamImage(true, StreamItem(song = "S", interpret = "I", thumbUrl = "u", thumbDefault = "d")))
        // No thumbnails at all, or a null item, give an empty string instead of null.
        assertEquals("", StreamUtils.getStreamImage(false, StreamItem(song = "S", interpret = "I")))
        assertEquals("", StreamUtils.getStreamImage(true, null))
    }

    @Test
    fun youtubeIdIsTakenFromTheWatchLink() {
        // The id is the v value of the link; an empty v, a link without v and null all give an
        // empty string.
        assertEquals("qW3eR5tY7u1", YoutubeUtils.parseYoutubeId("https://www.youtube.com/watch?v=qW3eR5tY7u1"))
        assertEquals("", YoutubeUtils.parseYoutubeId("https://www.youtube.com/watch?v="))
        assertEquals("", YoutubeUtils.parseYoutubeId("https://www.radio.example/"))
        assertEquals("", YoutubeUtils.parseYoutubeId(null))
    }
}
