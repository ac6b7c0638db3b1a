/*
 * Holds the app's fixed endpoints, intent extra keys, date patterns and timing values. It also
 * adds two Context extensions that classify the current network. isNetworkAvailable relies on
 * getActiveNetworkType, which chooses between the older NetworkInfo API and the capability-based
 * API by SDK level and reduces either result to a ConnectionType.
 */
package org.fenrovik.expreslib

import android.content.Context
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

import androidx.core.content.ContextCompat

import java.util.concurrent.TimeUnit

import org.fenrovik.expreslib.enums.ConnectionType

object Config {

    const val EXPRES_URL = "https://www.radio.example/"
    const val PODCAST_EXPRES_FEEDS = "https://podcast.radio.example/feeds/index.json"

    /**
     * Already absolute, so ALARM_URL built from it is a full URL. The other paths are relative and
     * get EXPRES_URL prepended where ExpresService uses them.
     */
    private const val BASE_URL = "${EXPRES_URL}wp-json/expres/v1"
    const val FEED_EXPRES = "wp-json/expres/v1/novinky"
    /**
     * Carries its own type query, so Retrofit appends the count and page parameters after it with
     * '&'.
     */
    const val FEED_SUTAZE = "wp-json/expres/v1/novinky?type=sutaze"
    const val ALARM_URL = "$BASE_URL/budik"
    const val TRACK_VOTING_URL = "wp-json/expres/v1/music-stats"
    /**
     * Like the paths above, has no leading slash, so EXPRES_URL + this joins with a single '/'.
     */
    const val STREAM_PLAYLIST = "wp-json/expres/v1/playlist"

    const val INTENT_EXTRA_DATE = "date"
    const val INTENT_EXTRA_TITLE = "title"
    const val INTENT_EXTRA_URL = "url"
    const val INTENT_EXTRA_IMAGE = "image"
    const val INTENT_EXTRA_TEXT = "text"
    const val INTENT_EXTRA_ACTIVE_MENU = "activeMenu"
    const val INTENT_EXTRA_SUTAZE_ACTIVE = "feedSutazeTab"
    const val INTENT_EXTRA_LIKE_BUTTON = "likeButton"
    const val INTENT_EXTRA_YT_FEED = "ytFeed"
    const val INTENT_EXTRA_DISPLAY_DATE = "INTENT_EXTRA_DISPLAY_DATE"
    const val INTENT_EXTRA_DISPLAY_LIKE = "INTENT_EXTRA_DISPLAY_LIKE"
    const val INTENT_EXTRA_DISPLAY_OPEN = "INTENT_EXTRA_DISPLAY_OPEN"
    const val INTENT_EXTRA_FEED_TYPE = "INTENT_EXTRA_FEED_TYPE"

    const val EXPRES_DOPRAVNY_SERVIS = "com.analyticadesign.eds"

    const val SHARE_FEED_SUBJECT = "Novinky - Vlna FM"

    /**
     * The ActivityInfo values are compile-time Int constants, which is what lets these two be
     * const.
     */
    const val LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    const val PORTRAIT = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
    
    const val JSON_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"
    const val JSON_TWITTER_DATE_FORMAT = "EEE MMM dd HH:mm:ss ZZZZZ yyyy"
    const val DATE_PATTERN = "d. M. yyyy"
    const val DATE_TIME_PATTERN = "d. M. yyyy, HH:mm"
    const val TIMEZONE = "Europe/Bratislava"

    const val PAGE_COUNT = 20

    /**
     * Not const, because it comes from a function call at object initialization: 14 × 86,400,000
     * ms gives 1,209,600,000.
     */
    val FAVOURITES_DELETE_INTERVAL = TimeUnit.DAYS.toMillis(14L) // 14 days

    const val STREAM_REFRESH_INTERVAL = 10000L
}

/**
 * A null Context yields false through the Elvis fallback. Otherwise the answer is the
 * isNetAvailable of the classified type.
 */
fun Context?.isNetworkAvailable(): Boolean {
    return this?.getActiveNetworkType()?.isNetAvailable ?: false
}

@Suppress("deprecation")
fun Context.getActiveNetworkType(): ConnectionType {
    val connectivityManager = ContextCompat.getSystemService(this, ConnectivityManager::class.java)
    // activeNetwork only exists from API 23 (M), so older devices read the deprecated NetworkInfo
    // type, which is what the deprecation suppression covers.
    return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        // A missing ConnectivityManager and no active network both give null, hence DISCONNECTED.
        // In this branch ethernet and any other type fall to UNKNOWN.
        when (connectivityManager?.activeNetworkInfo?.type) {
            null -> ConnectionType.DISCONNECTED
            ConnectivityManager.TYPE_WIFI -> ConnectionType.WIFI
            ConnectivityManager.TYPE_MOBILE -> ConnectionType.CELLULAR
            else -> ConnectionType.UNKNOWN
        }
    } else {
        val activeNetwork = connectivityManager?.activeNetwork
        if (activeNetwork != null) {
            // Null once the network has gone since it was read.
            val nwCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
                ?: return ConnectionType.DISCONNECTED

            // Ethernet is reported as WIFI
            when {
                // Checks run in order and the first match wins, so a network that reports both
                // Wi-Fi and cellular transport counts as WIFI.
                nwCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ConnectionType.WIFI
                nwCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> ConnectionType.WIFI
                nwCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> ConnectionType.CELLULAR
                else -> ConnectionType.UNKNOWN
            }
        } else {
            ConnectionType.DISCONNECTED
        }
    }
}
