/*
 * Shows a splash screen, locks the orientation according to the portrait_only resource flag and
 * logs the launch. prepareApp starts a background cleanup of old like records. It then uses a
 * Handler to schedule startApp after SPLASH_DURATION milliseconds, and onDestroy cancels that
 * pending call. startApp sends first-time users to IntroActivity and everyone else to
 * ExpresActivity.
 */
package org.fenrovik.expres.activities

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent

import org.koin.android.ext.android.getKoin
import org.fenrovik.expres.utils.rootScope
import org.fenrovik.expres.R
import org.fenrovik.expres.utils.AnalyticsUtils
import org.fenrovik.expreslib.db.LikeDbHelper

class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        val orientation: Int
        if (resources.getBoolean(R.bool.portrait_only)) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        } else {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        requestedOrientation = orientation
        AnalyticsUtils.logAppLaunch(applicationContext)
        findViews()
        prepareApp()
    }

    private fun findViews() {
    }

    private fun prepareApp() {
        initTasks()
        initTimer()
    }

    override fun onKeyDown(keycode: Int, e: KeyEvent): Boolean {
        return when (keycode) {
            // The back key returns false without reaching super.onKeyDown, so it is not handled
            // here; every other key goes to the base class.
            KeyEvent.KEYCODE_BACK -> false

            else -> return super.onKeyDown(keycode, e)
        }
    }

    private fun initTasks() {
        val task = Runnable {
            val helper = this.getKoin().rootScope.get<LikeDbHelper>()
            helper.deleteOld()
        }
        // AsyncTask.execute runs the deletion off the main thread and independently of the timer,
        // so the next screen can open before the deletion finishes.
        AsyncTask.execute(task)
    }

    /**
     * This Handler is created during construction on the main thread, so it posts to the main
     * looper and startApp runs on the UI thread.
     */
    private val handler = Handler()
    private val startAppTask = Runnable { startApp() }

    private fun initTimer() {
        handler.postDelayed(startAppTask, SPLASH_DURATION)
    }

    override fun onDestroy() {
        // A recreated splash starts its own timer.
        handler.removeCallbacks(startAppTask)
        super.onDestroy()
    }

    private fun startApp() {
        if (prefs.isFirstTime) {
            val intent = Intent(this, IntroActivity::class.java)
            startActivity(intent)
        } else {
            val intent = Intent(this, ExpresActivity::class.java)
            startActivity(intent)
            finish()
        }


    }

    companion object {

        /**
         * Delay in milliseconds: 1500 opens the next screen about 1.5 seconds after onCreate.
         */
        const val SPLASH_DURATION: Long = 1500

    }

}
