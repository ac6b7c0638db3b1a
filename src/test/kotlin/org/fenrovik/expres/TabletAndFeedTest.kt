/*
 * Opens the live screen, the favourites and the news feed on a phone and on an sw600dp screen,
 * taps the first row of a list and checks where the detail goes. On a tablet, a track opens in a
 * TrackDetailFragment and a post opens in a FeedDetailWebViewFragment nested in a child fragment
 * manager. On a phone, a post starts FeedDetailWebViewActivity with its AMP link. Each test starts
 * from host(): the stub server, a bound StreamService and a set package signature.
 */
package org.fenrovik.expres

import android.content.Intent
import android.content.pm.Signature
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import org.fenrovik.expres.activities.ExpresActivity
import org.fenrovik.expres.activities.FavouriteActivity
import org.fenrovik.expres.activities.FeedActivity
import org.fenrovik.expreslib.db.FavouriteDbHelper
import org.fenrovik.expreslib.model.StreamItem
import org.fenrovik.expres.activities.FeedDetailWebViewActivity
import org.fenrovik.expres.fragment.FeedDetailWebViewFragment
import org.fenrovik.expres.fragment.TrackDetailFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A tap on a playlist row or a news post: its own screen on a phone, a dialog or pane on a tablet. */
@RunWith(RobolectricTestRunner::class)
class TabletAndFeedTest : AppTest() {


    @Before
    fun host() {
        startStub()
        bindStreamService()
        System.setProperty("stub.slot", "0")
        // Gives the app's package one signature before any activity is built.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("00"))
    }

    /**
     * Children without an ltRoot view are skipped. The assertion fails if no such row shows up
     * within 15 s.
     */
    private fun firstRow(list: RecyclerView): View {
        assertTrue(waitFor { (0 until list.childCount).any { list.getChildAt(it).findViewById<View>(R.id.ltRoot) != null } })
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<View>(R.id.ltRoot) }.first()
    }

    /**
     * The activeMenu extra picks the feed item of the menu.
     */
    private fun openFeed() = Robolectric.buildActivity(FeedActivity::class.java,
        Intent(app, FeedActivity::class.java).putExtra("activeMenu", R.id.feed)).setup().get()

    @Test
    @Config(qualifiers = "sw600dp")
    fun tabletPlaylistRowOpensTrackDetailDialog() {
        val live = Robolectric.buildActivity(ExpresActivity::class.java).setup().get()
        assertNotNull(live.findViewById(R.id.toolbar_play_button))
        tap(firstRow(live.findViewById(R.id.playlist_recycler)))
        // Runs the main looper for one 10 ms step so the fragment transaction the tap queued is
        // carried out.
        waitFor { true }
        assertTrue(live.supportFragmentManager.fragments.any { it is TrackDetailFragment })
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun tabletFavouriteRemovedInItsDialogLeavesTheRestoredList() {
        // Stored through the app's own helper before the activity reads the list.
        koin(FavouriteDbHelper::class.java).createFavourite(StreamItem(song = "Letná noc", interpret = "Modrá Hmla"))
        // Restored after a rotation.
        val favourites = Robolectric.buildActivity(FavouriteActivity::class.java).setup().recreate().get()
        tap(firstRow(favourites.findViewById(R.id.favourite_list)))
        waitFor { true }
        // The detail is the dialog fragment the tap added. The next two taps unfavourite the track
        // and close the dialog.
        val detail = favourites.supportFragmentManager.fragments.first { it is TrackDetailFragment }.requireView()
        tap(detail.findViewById(R.id.button_favourite))
        tap(detail.findViewById(R.id.button_dialog_close))
        // The removed song must disappear from the list of the recreated activity.
        assertTrue(waitFor { "Letná noc" !in shownTexts(favourites) })
    }

    @Test
    fun phoneNewsPostOpensItsAmpPage() {
        val feed = openFeed()
        val list = feed.findViewById<RecyclerView>(R.id.feed_list)
        // A row left from before the refresh must show the new page.
        firstRow(list).findViewById<TextView>(R.id.feed_title).text = "stale"
        pullToRefresh(list)
        assertTrue(waitFor { "stale" !in shownTexts(feed) })
        tap(firstRow(list))
        // On a phone the tap starts an activity rather than adding a fragment.
        val intent = shadowOf(feed).nextStartedActivity
        assertEquals(FeedDetailWebViewActivity::class.java.name, intent.component!!.className)
        // The post's AMP page link must travel in the intent's extras.
        assertTrue(intent.extras.toString().contains("https://www.radio.example/amp/novinky/40/"))
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun tabletNewsPostOpensInTheDetailPane() {
        val feed: FragmentActivity = openFeed()
        tap(firstRow(feed.findViewById(R.id.feed_list)))
        waitFor { true }
        // The detail pane is a child of one of the activity's fragments, so the child managers are
        // searched.
        val panes = feed.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
        assertTrue(panes.any { it is FeedDetailWebViewFragment })
    }
}
