package org.fenrovik.expres

import android.app.Activity
import android.view.ViewGroup
import android.widget.TextView
import com.squareup.picasso.PicassoProvider
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import java.util.concurrent.CountDownLatch
import android.content.Intent
import android.content.IntentFilter
import org.junit.Assert.assertTrue
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.os.SystemClock
import android.view.MotionEvent
import android.service.media.MediaBrowserService
import org.fenrovik.expres.services.StreamService
import org.junit.After
import org.fenrovik.expres.utils.rootScope
import org.koin.android.ext.android.getKoin
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit
import android.media.MediaFormat
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import stubserver.StubServer

/**
 * The host's part of a start: the stub server (once per JVM; the JVM's hosts file points the app's
 * hosts at it) and the manifest's Picasso provider, which Robolectric does not create by itself.
 */
fun startStub() {
    StubServer.start()
    Robolectric.setupContentProvider(PicassoProvider::class.java, "org.fenrovik.expres.com.squareup.picasso")
}

/** The host's part of binding a MediaBrowserCompat: StreamService is created and its binder handed out. */
fun bindStreamService(): StreamService {
    val service = Robolectric.buildService(StreamService::class.java).create().get()
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, StreamService::class.java), service.onBind(Intent(MediaBrowserService.SERVICE_INTERFACE)))
    return service
}

/** The device's part of playing MP3: a decoder, which Robolectric's codec list lacks. */
fun installMp3Decoder() {
    val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG) }
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.mp3.decoder")
        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()).build())
    ShadowMediaCodec.addDecoder("test.mp3.decoder", ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> output.put(input) })
}

/** The host's part of an installed browser: an app that views http(s) links. */
fun installBrowser() {
    val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
    packageManager.addActivityIfNotPresent(browser)
    packageManager.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addDataScheme("https")
        addDataScheme("http")
    })
}

/** A person's tap: only on a view that is shown and enabled. */
fun tap(view: View) {
    assertTrue("$view is not shown and enabled", view.isShown && view.isEnabled)
    view.performClick()
}

/**
 * A person's pull down on the list of a pull-to-refresh layout. Robolectric runs the spinner's
 * animation but does not end it on its view, as a drawn frame would, so that end is called here.
 */
fun pullToRefresh(list: View) {
    val start = SystemClock.uptimeMillis()
    fun touch(action: Int, y: Float, time: Long) =
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + time, action, list.width / 2f, y, 0))
    touch(MotionEvent.ACTION_DOWN, 10f, 0)
    for (step in 1..20) touch(MotionEvent.ACTION_MOVE, 10f + step * 40, step * 16L)
    touch(MotionEvent.ACTION_UP, 810f, 340)
    val layout = list.parent as ViewGroup
    val spinner = (0 until layout.childCount).map { layout.getChildAt(it) }.first { it != list }
    View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
}

/** Draws the activity's window as a screen would, frame by frame, so scrolls and animations run. */
fun frames(activity: Activity, count: Int = 30) {
    val view = activity.window.decorView
    val canvas = Canvas(Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888))
    repeat(count) {
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        view.draw(canvas)
    }
}

/**
 * Runs the main looper, 10 ms of the device clock at a time, and waits for background work until
 * the condition holds (at most 15 s).
 */
fun waitFor(condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 15_000
    while (System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        if (condition()) return true
        Thread.sleep(50)
    }
    return false
}

/** Waits until the background work queued on AsyncTask's serial executor so far has run. */
fun awaitBackground() {
    val done = CountDownLatch(1)
    AsyncTask.SERIAL_EXECUTOR.execute { done.countDown() }
    assertTrue(done.await(15, TimeUnit.SECONDS))
    ShadowLooper.idleMainLooper()
}

/** The views of the activity's window, in layout order. */
fun views(activity: Activity): List<View> {
    val found = mutableListOf<View>()
    fun walk(view: View) {
        found += view
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(activity.window.decorView)
    return found
}

/** The texts of the views that are shown, in layout order. */
fun shownTexts(activity: Activity): List<String> =
    views(activity).filter { it is TextView && it.isShown && it.text.isNotBlank() }.map { (it as TextView).text.toString() }

/** Each test gets a new App from Robolectric, so Koin, which App starts, is stopped after each. */
abstract class AppTest {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected val prefs: SharedPreferences get() = app.getSharedPreferences("expres_settings", Context.MODE_PRIVATE)

    /** What the app's Koin module provides. */
    protected fun <T> koin(type: Class<T>): T = app.getKoin().rootScope.get<T>(type)

    @After
    fun stopApp() {
        stopKoin()
        System.clearProperty("stub.slot")
    }
}
