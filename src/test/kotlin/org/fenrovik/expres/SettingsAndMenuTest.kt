/*
 * Covers the alarm download end to end, resetting the streaming data and time counters, the
 * drawer's social links, and the rule that the live screen closes only on the second back press.
 * Each test starts the stub and binds the stream service first. The download test takes the
 * system's part itself: it reads the queued request from the shadow DownloadManager, copies the
 * stub's sound into the requested file, marks the request successful and broadcasts completion,
 * after which the screen must show a dialog.
 */
package org.fenrovik.expres

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.fenrovik.expres.activities.ExpresActivity
import org.fenrovik.expres.activities.SettingAlarmActivity
import org.fenrovik.expres.activities.SettingStreamingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

/** Alarm downloads, the data counters' reset, and the drawer's links and back rule. */
@RunWith(RobolectricTestRunner::class)
class SettingsAndMenuTest : AppTest() {


    @Before
    fun host() {
        startStub()
        bindStreamService()
    }

    @Test
    fun alarmIsDownloadedIntoTheAlarmsFolder() {
        // The storage permissions are granted before the alarm row is tapped.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val alarms = Robolectric.buildActivity(SettingAlarmActivity::class.java).setup().get()
        assertTrue(waitFor { shownTexts(alarms).contains("Ranné vtáča") })
        val row = alarms.findViewById<RecyclerView>(R.id.alarm_list).getChildAt(0)
        tap(row.findViewById(R.id.ltRoot))
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        // The tap queues exactly one download.
        assertEquals(1, downloads.requestCount)
        // The request's id is not fixed, so the first of ids 0 to 9 that holds a request is used.
        val request = shadowOf((0L..9L).firstNotNullOf { downloads.getRequest(it) })
        assertTrue(request.uri.toString().endsWith("/audio/alarm1.mp3"))
        // The system's download: the stub's sound into the requested file.
        val file = File(request.destination.path!!)
        // The destination file sits in a folder named Alarms.
        assertTrue(file.parentFile!!.path.endsWith("Alarms"))
        URL(request.uri.toString()).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
        // The status is set to successful before the completion broadcast, so the screen finds a
        // finished download when it receives the broadcast.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        alarms.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        // The file holds the stub's bytes, so it is not empty.
        assertTrue(file.length() > 0)
    }

    @Test
    fun dataAndTimeCountersAreReset() {
        // 4096 bytes and 60 000 ms are non-zero, so the reset can be seen; the -1 defaults tell a
        // missing key apart from a stored zero.
        prefs.edit().putLong("totalData", 4096).putLong("totalTime", 60_000).commit()
        val settings = Robolectric.buildActivity(SettingStreamingActivity::class.java).setup().get()
        tap(settings.findViewById(R.id.streaming_reset))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { true }
        assertEquals(0L, prefs.getLong("totalData", -1))
        assertEquals(0L, prefs.getLong("totalTime", -1))
    }

    @Test
    fun drawerSocialButtonOpensItsPage() {
        installBrowser()
        // checkActivities(true) makes Robolectric throw ActivityNotFoundException for an intent
        // that no activity resolves, so each social link must resolve.
        shadowOf(app).checkActivities(true)
        val live = Robolectric.buildActivity(ExpresActivity::class.java).setup().get()
        // rightToggle is tapped before each social button, and frames lets the drawer settle
        // between steps.
        tap(live.findViewById(R.id.rightToggle))
        frames(live)
        tap(live.findViewById(R.id.fbBtn))
        assertTrue(shadowOf(live).nextStartedActivity.dataString!!.startsWith("https://www.facebook.com/"))
        frames(live)
        tap(live.findViewById(R.id.rightToggle))
        frames(live)
        tap(live.findViewById(R.id.ytBtn))
        assertTrue(shadowOf(live).nextStartedActivity.dataString!!.startsWith("https://www.youtube.com/"))
    }

    @Test
    fun liveScreenIsLeftOnSecondBack() {
        val live = Robolectric.buildActivity(ExpresActivity::class.java).setup().get()
        live.onBackPressed()
        // The first back press only shows the toast and keeps the screen open; the second one
        // finishes it.
        assertEquals(app.getString(R.string.back_button_pressed_message), ShadowToast.getTextOfLatestToast())
        assertFalse(live.isFinishing)
        live.onBackPressed()
        assertTrue(live.isFinishing)
    }
}
