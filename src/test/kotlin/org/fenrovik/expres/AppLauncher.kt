package org.fenrovik.expres

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.fenrovik.expres.activities.ExpresActivity
import org.fenrovik.expres.activities.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The start: not part of the test run (README: `mvn test -Dtest=AppLauncher`). Starts the stub
 * server, lets Robolectric create App from the manifest, starts the launcher activity and follows
 * the app: the intro on the first run, then the live screen once the intro is finished. Prints each
 * screen's texts and saves a screenshot of it under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {

    @Test
    fun start() {
        startStub()
        bindStreamService()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        show(splash, "splash")
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        val introIntent = shadowOf(splash).nextStartedActivity
        val intro = Robolectric.buildActivity(Class.forName(introIntent.component!!.className) as Class<Activity>, introIntent).setup().get()
        show(intro, "intro")
        val next = intro.findViewById<android.view.View>(R.id.button_intro_next)
        var liveIntent = shadowOf(intro).nextStartedActivity
        repeat(6) {
            if (liveIntent == null) {
                next.performClick()
                frames(intro)
                liveIntent = shadowOf(intro).nextStartedActivity
            }
        }
        val live = Robolectric.buildActivity(ExpresActivity::class.java, liveIntent).setup().get()
        waitFor { live.findViewById<android.widget.TextView>(R.id.player_song_title).text.isNotEmpty() }
        show(live, "live")
    }

    private fun show(activity: Activity, name: String) {
        println("== ${activity.javaClass.simpleName}: " + shownTexts(activity).joinToString(" | "))
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start-$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
