/*
 * Opens each screen the way the app opens it, with the stub server started and the stream service
 * bound before every test, and checks what the screen shows against the stub's content. The tests
 * cover splash routing, the intro pager, the news and contest tabs with their ad slots, feed
 * detail, podcasts and their dialog, settings on phone and tablet, the alarm guide and list, the
 * offline live screen and the drawer menu. open() runs the whole Robolectric setup up to a visible
 * activity. lists() collects RecyclerViews by id across the view tree, because tabbed screens hold
 * one list per page.
 */
package org.fenrovik.expres

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.Signature
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import org.fenrovik.expres.fragment.AlarmHowToFragment
import org.fenrovik.expres.fragment.FeedExpresFragment
import org.fenrovik.expreslib.isNetworkAvailable
import androidx.recyclerview.widget.RecyclerView
import android.net.ConnectivityManager
import androidx.viewpager.widget.ViewPager
import org.fenrovik.expres.activities.AlarmActivity
import org.fenrovik.expres.adapters.FeedAdapter
import org.fenrovik.expres.activities.ExpresActivity
import org.robolectric.shadows.ShadowDialog
import org.fenrovik.expres.activities.FeedActivity
import org.fenrovik.expres.activities.FeedDetailActivity
import org.fenrovik.expres.activities.IntroActivity
import org.fenrovik.expres.activities.PodcastActivity
import org.fenrovik.expres.activities.SettingAboutActivity
import org.fenrovik.expres.activities.SettingAlarmActivity
import org.fenrovik.expres.activities.SettingStreamingActivity
import org.fenrovik.expres.activities.SettingsActivity
import org.fenrovik.expres.activities.SplashActivity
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/** One test a screen: each opens as the app opens it and shows the stub's content. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest : AppTest() {


    @Before
    fun host() {
        startStub()
        bindStreamService()
    }

    /**
     * setup() takes the activity through create, start, post-create, resume and visible; a null
     * intent leaves Robolectric to supply its default one.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /**
     * Several views can share one id, as with one list per tab, and findViewById would return only
     * the first of them.
     */
    private fun lists(activity: Activity, id: Int) = views(activity).filter { it.id == id }.map { it as RecyclerView }

    @Test
    fun splashOpensIntroOnFirstRunAndLiveScreenLater() {
        // A splash left before its 1.5 s opens nothing.
        Robolectric.buildActivity(SplashActivity::class.java).setup().pause().stop().destroy()
        // 1600 ms runs past the 1.5 s delay, yet nothing may be started from the destroyed splash.
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS)
        assertNull(shadowOf(app).nextStartedActivity)
        val first = open(SplashActivity::class.java)
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS)
        assertEquals(IntroActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)
        // Clearing the first-run flag switches the splash route to the live screen; commit writes
        // at once, so the next splash reads the new value.
        prefs.edit().putBoolean("firstTimeRun", false).commit()
        val later = open(SplashActivity::class.java)
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS)
        assertEquals(ExpresActivity::class.java.name, shadowOf(later).nextStartedActivity.component!!.className)
    }

    @Test
    fun introNextThenFinishOnPageFour() {
        val intro = open(IntroActivity::class.java)
        val next = intro.findViewById<TextView>(R.id.button_intro_next)
        // Three taps move from page one to page four, where the button shows the finish text and
        // the last intro title is on screen.
        repeat(3) { tap(next); frames(intro) }
        assertEquals(app.getString(R.string.intro_finish), next.text.toString())
        assertTrue(shownTexts(intro).containsAll(app.resources.getStringArray(R.array.intro_title_array).takeLast(1)))
        // A fourth tap, on the last page, starts the live screen and sets firstTimeRun to false.
        tap(next)
        frames(intro)
        assertEquals(ExpresActivity::class.java.name, shadowOf(intro).nextStartedActivity.component!!.className)
        assertFalse(prefs.getBoolean("firstTimeRun", true))
    }

    @Test
    fun newsAndContestTabsListStubPosts() {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("00"))
        val feed = open(FeedActivity::class.java, Intent(app, FeedActivity::class.java).putExtra("activeMenu", R.id.feed))
        // A page of 20 posts gets ad slots at 1, 5, 9, 13 and 17.
        assertTrue(waitFor { lists(feed, R.id.feed_list).count { (it.adapter?.itemCount ?: 0) == 25 } == 2 })
        // Both tabs must first reach 25 rows, the 20 posts plus 5 ad slots, before the first list
        // is inspected.
        val adapter = lists(feed, R.id.feed_list).first().adapter!!
        assertEquals(listOf(1, 5, 9, 13, 17), (0 until 25).filter { adapter.getItemViewType(it) == FeedAdapter.VIEW_TYPE_AD })
        // A tab whose view is made again, as on a return from the back stack, shows the first page.
        val first = (adapter as FeedAdapter)[0]!!.title
        // Detaching and attaching the news fragment destroys and rebuilds its view while the
        // fragment and its adapter stay.
        val news = feed.supportFragmentManager.fragments.first { it is FeedExpresFragment }
        feed.supportFragmentManager.beginTransaction().detach(news).commitNow()
        feed.supportFragmentManager.beginTransaction().attach(news).commitNow()
        // Waits until the progress view is hidden after the rebuild; row 0 must then still be the
        // first page's first post.
        assertTrue(waitFor { !news.requireView().findViewById<View>(R.id.progress).isVisible })
        assertEquals(first, adapter[0]!!.title)
    }

    @Test
    fun feedDetailShowsWhatItIsGiven() {
        val intent = Intent(app, FeedDetailActivity::class.java)
            .putExtra("title", "Titulok").putExtra("text", "<p>Text správy</p>").putExtra("date", "1. 5. 2024")
        val detail = open(FeedDetailActivity::class.java, intent)
        // The rendered paragraph comes with surrounding line breaks, so the texts are trimmed; on
        // failure, the message lists what was shown.
        assertTrue(shownTexts(detail).toString(), waitFor { shownTexts(detail).map { it.trim() }.containsAll(listOf("Titulok", "Text správy", "1. 5. 2024")) })
    }

    @Test
    fun podcastsAreListedNewestFirst() {
        val zone = TimeZone.getDefault()
        // The shown time depends on the default zone, so UTC fixes the 07:15 text, and the finally
        // block restores the zone for the tests that follow.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            val podcasts = open(PodcastActivity::class.java)
            assertTrue(waitFor { shownTexts(podcasts).contains("Ranná káva") })
            val titles = shownTexts(podcasts)
            // Newest first: Ranná káva is listed above Hudobné pozadie.
            assertTrue(titles.indexOf("Ranná káva") < titles.indexOf("Hudobné pozadie"))
            assertTrue(titles.contains("19. 5. 2024, 07:15"))
            // The back image finishes the screen.
            tap(podcasts.findViewById(R.id.imgBack))
            assertTrue(podcasts.isFinishing)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun podcastDialogOpensTheStoreWithoutTheApp() {
        val podcasts = open(PodcastActivity::class.java)
        assertTrue(waitFor { shownTexts(podcasts).contains("Ranná káva") })
        val list = lists(podcasts, R.id.podcast_list).first()
        // Tapping the first podcast row opens a dialog listing the services.
        tap(list.getChildAt(0).findViewById(R.id.ltRoot))
        val dialog = ShadowDialog.getLatestDialog()
        tap(dialog.findViewById(R.id.spotify_podcast))
        // With Spotify not installed, the choice opens the store page for com.spotify.music and
        // dismisses the dialog.
        assertTrue(shadowOf(podcasts).nextStartedActivity.dataString!!.contains("id=com.spotify.music"))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun phoneSettingsTitlesOpenTheirScreens() {
        val settings = open(SettingsActivity::class.java)
        // On a phone, each settings title starts its own activity rather than filling a pane.
        tap(settings.findViewById(R.id.settings_streaming))
        assertEquals(SettingStreamingActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        tap(settings.findViewById(R.id.settings_alarm))
        assertEquals(SettingAlarmActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
    }

    @Test
    fun alarmHowToOpensItsPages() {
        val alarms = open(SettingAlarmActivity::class.java)
        assertTrue(waitFor { shownTexts(alarms).contains("Ranné vtáča") })
        tap(alarms.findViewById(R.id.alarm_how_to))
        val howTo = open(AlarmActivity::class.java, shadowOf(alarms).nextStartedActivity)
        waitFor { true }
        // The guide's pager holds 5 pages.
        assertEquals(5, howTo.findViewById<ViewPager>(R.id.alarm_viewpager).adapter!!.count)
        // The pages belong to the guide, and leave with it.
        assertTrue(howTo.supportFragmentManager.fragments.single() is AlarmHowToFragment)
    }

    @Test
    fun liveScreenOfflineShowsTheFailureText() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // A network that is gone by the time its capabilities are asked for counts as none.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, null)
        // isNetworkAvailable must already report false from the null capabilities alone, before
        // the other two shadows are changed.
        assertFalse(app.isNetworkAvailable())
        // The default network and the network info are then cleared too, so the live screen opens
        // with no connection at all.
        shadowOf(connectivity).setDefaultNetworkActive(false)
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val live = open(ExpresActivity::class.java)
        waitFor { true }
        // The failure text is shown in place of the content.
        assertTrue(live.findViewById<TextView>(R.id.content_fail).isShown)
    }

    @Test
    fun alarmsAreListed() {
        // Left before the list arrives.
        Robolectric.buildActivity(SettingAlarmActivity::class.java).create().start().stop().destroy()
        // A second open must still list the alarms after the first activity was destroyed before
        // its list arrived.
        val alarms = open(SettingAlarmActivity::class.java)
        assertTrue(waitFor { shownTexts(alarms).contains("Ranné vtáča") })
    }

    @Test
    fun streamingQualityIsKept() {
        val settings = open(SettingStreamingActivity::class.java)
        tap(settings.findViewById(R.id.stream_quality_64))
        // The tap stores 64 under streamQuality; the default of 128 would show if nothing had been
        // written.
        assertEquals(64, prefs.getInt("streamQuality", 128))
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun settingsShowTwoPanesOnTablet() {
        val settings = open(SettingsActivity::class.java)
        assertNotNull(settings.findViewById(R.id.settings_frame))
        assertTrue(shownTexts(settings).contains(app.getString(R.string.streaming)))
    }

    @Test
    fun aboutShowsItsTexts() {
        val about = open(SettingAboutActivity::class.java)
        assertTrue(shownTexts(about).isNotEmpty())
    }

    @Test
    fun drawerMenuOpensFeed() {
        val live = open(ExpresActivity::class.java)
        val menu = live.findViewById<RecyclerView>(R.id.listMenu)
        // Finds the menu row by its label text rather than by its position.
        val row = (0 until menu.childCount).map { menu.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.txtName)?.text == app.getString(R.string.news_feed) }
        row.performClick()
        assertEquals(FeedActivity::class.java.name, shadowOf(live).nextStartedActivity.component!!.className)
    }
}
