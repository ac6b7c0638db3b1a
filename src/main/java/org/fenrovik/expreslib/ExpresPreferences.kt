/*
 * Wraps one SharedPreferences instance with typed properties for stream quality, the data and time
 * totals, and two flags. Every setter goes through the private edit helper, so writes are applied
 * asynchronously while later reads see them in memory at once. TOTAL_DATA and TOTAL_TIME are
 * public, unlike the other keys, so a listener registered here can match them against the changed
 * key.
 */
package org.fenrovik.expreslib

import android.content.SharedPreferences

import org.fenrovik.expreslib.enums.StreamQuality

class ExpresPreferences(private val sharedPreferences: SharedPreferences) {

    companion object {

        private const val FIRST_TIME_RUN = "firstTimeRun"
        private const val STREAM_QUALITY = "streamQuality"
        private const val HIDE_WIFI_ALERT_DIALOG = "hideWifiAlertDialog"

        const val TOTAL_DATA = "totalData"
        const val TOTAL_TIME = "totalTime"

    }

    /**
     * runCatching discards any exception, so a failed unregister or register passes silently.
     */
    fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        kotlin.runCatching {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }

    fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        kotlin.runCatching {
            sharedPreferences.registerOnSharedPreferenceChangeListener(listener)
        }
    }

    var streamQuality: StreamQuality
        get() {
            // A missing key defaults to STREAM_128's quality Int. The enum is stored as that Int
            // and rebuilt by getByQuality.
            val quality =
                sharedPreferences.getInt(STREAM_QUALITY, StreamQuality.STREAM_128.quality)
            return StreamQuality.getByQuality(quality)
        }
        set(quality) {
            sharedPreferences.edit { putInt(STREAM_QUALITY, quality.quality) }
        }

    /**
     * Both totals read 0 until first written. Setters overwrite, so accumulating is a
     * read-add-write done by the caller.
     */
    var totalData: Long
        get() = sharedPreferences.getLong(TOTAL_DATA, 0)
        set(data) {
            sharedPreferences.edit { putLong(TOTAL_DATA, data) }
        }

    var totalTime: Long
        get() = sharedPreferences.getLong(TOTAL_TIME, 0)
        set(time) {
            sharedPreferences.edit { putLong(TOTAL_TIME, time) }
        }

    var isFirstTime: Boolean
        // Defaults to true, so a fresh install counts as a first run until false is stored.
        get() = sharedPreferences.getBoolean(FIRST_TIME_RUN, true)
        set(isFirst) {
            sharedPreferences.edit { putBoolean(FIRST_TIME_RUN, isFirst) }
        }

   fun isHideWifiAlertDialogPermanently():Boolean{
       // Defaults to false: the dialog shows until its checkbox stores true.
       return sharedPreferences.getBoolean(HIDE_WIFI_ALERT_DIALOG,false)
   }

    fun setHideWifiAlertDialogPermanently(hide: Boolean) {
        sharedPreferences.edit { putBoolean(HIDE_WIFI_ALERT_DIALOG, hide) }
    }

    // Applies the changes made by the given function asynchronously
    private fun SharedPreferences.edit(function: SharedPreferences.Editor.() -> SharedPreferences.Editor) {
        // Here edit() resolves to the SharedPreferences member, not to this helper. put calls
        // return the Editor, so a single put lambda satisfies the return type.
        function(edit()).apply()
    }

}
