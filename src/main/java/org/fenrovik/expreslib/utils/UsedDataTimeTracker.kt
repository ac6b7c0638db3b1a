/*
 * Estimates streaming data use and elapsed play time by adding fixed amounts on each two-second
 * Handler tick, and writes both running totals to ExpresPreferences on every tick. Counting starts
 * from the stored totals. startTracking begins the loop and stopTracking ends it. resetTimeData
 * zeros the totals in memory and in storage under the same lock as the tick.
 */
package org.fenrovik.expreslib.utils

import android.os.Handler

import java.util.concurrent.TimeUnit

import org.fenrovik.expreslib.ExpresPreferences
import org.fenrovik.expreslib.enums.StreamQuality

class UsedDataTimeTracker(val prefs: ExpresPreferences) {

    companion object {
        private val TIME_TRACKING_INTERVAL_SEC = 2L
        private val TIME_TRACKING_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(TIME_TRACKING_INTERVAL_SEC)
        private val dataTrackingLock = Any()
    }

    /**
     * A Handler built with no arguments binds to the Looper of the constructing thread, so every
     * tick runs on that thread.
     */
    private val handler = Handler()
    /**
     * Read once here; after that, quality changes arrive only through updateStreamQuality and
     * apply from the next tick.
     */
    private var streamQuality = prefs.streamQuality
    private var currentData = prefs.totalData
    private var currentTime = prefs.totalTime

    // Adds the data and time used during one interval, stores the totals and reschedules itself
    private val dataAndTimeTrackingRunnable: Runnable = object: Runnable {
        override fun run() {
            synchronized(dataTrackingLock) {
                // Quality is multiplied by the interval in seconds, so 16 adds 32 per tick.
                currentData += streamQuality.quality.times(TIME_TRACKING_INTERVAL_SEC)
                currentTime += TIME_TRACKING_INTERVAL_MILLIS
                prefs.totalData = currentData
                prefs.totalTime = currentTime
                // Posting itself again keeps the loop running until stopTracking removes it.
                handler.postDelayed(this, TIME_TRACKING_INTERVAL_MILLIS)
            }
        }
    }

    fun startTracking() {
        // Clearing first stops a repeated start from queuing a second loop that would count twice
        // as fast.
        handler.removeCallbacks(dataAndTimeTrackingRunnable)
        handler.postDelayed(dataAndTimeTrackingRunnable, TIME_TRACKING_INTERVAL_MILLIS)
    }

    fun stopTracking() {
        handler.removeCallbacks(dataAndTimeTrackingRunnable)
    }

    fun updateStreamQuality(streamQuality: StreamQuality) {
        this.streamQuality =  streamQuality
    }

    fun resetTimeData() {
        synchronized(dataTrackingLock) {
            currentData = 0L
            currentTime = 0L
            prefs.totalData = currentData
            prefs.totalTime = currentTime
        }
    }

}
