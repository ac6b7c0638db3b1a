/*
 * Sends one named Firebase Analytics event per user action through a single lazily created
 * FirebaseAnalytics instance. Every public method follows the same order: an optional debug line,
 * then an early return when sending is off, then getInstance and logEvent. The bundle is empty for
 * every event except the podcast playlist event. That event alone carries a parameter, the
 * playlist name, which is first reduced to ASCII and then cut by trimEvent. The event names are
 * private constants, so a caller picks an event only by picking a method.
 */
package org.fenrovik.expres.utils

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import java.text.Normalizer
import org.fenrovik.expreslib.model.StreamItem
import timber.log.Timber

object AnalyticsUtils {
    private val TAG = AnalyticsUtils::class.java.simpleName
    /**
     * Switch for the Timber and Log.d debug lines; while it is false none of them run, and events
     * are still sent.
     */
    private val logAnalytics = false

    /**
     * Every public method checks this before it touches Firebase; when false, the method returns
     * after the optional debug line and never creates the instance. Nothing in this object
     * reassigns it.
     */
    private var sendAnalytics = true

    /**
     * Event names passed as the first argument to logEvent; each one is used by exactly one public
     * method below.
     */
    private val EVENT_LAUNCH_APP = "app_launch"
    private val EVENT_LAUNCH_STREAM = "stream_play"
    private val EVENT_LAUNCH_STREAM_BAR = "stream_play_bar"
    private val EVENT_LAUNCH_LIVE = "live"
    private val EVENT_LAUNCH_NOVINKY_IN_MENU = "news"
    private val EVENT_LAUNCH_NOVINKY = "news_expres"
    private val EVENT_LAUNCH_SUTAZE = "news_sutaze"
    private val EVENT_LAUNCH_FACEBOOK = "news_FB"
    private val EVENT_LAUNCH_TWITTER = "news_twitter"
    private val EVENT_LAUNCH_INSTAGRAM = "news_instagram"
    private val EVENT_LAUNCH_YOUTUBE = "news_YT"
    private val EVENT_LAUNCH_PODCAST_IN_MENU = "podcast"
    private val EVENT_LAUNCH_PODCAST_NEWEST = "podcast_newest"
    private val EVENT_LAUNCH_PODCAST_PLAYLIST = "podcast_plist"
    private val EVENT_LAUNCH_PODCAST_CURRENT = "podcast_plist_detail"
    private val EVENT_LAUNCH_OBLUBENE = "favorites"
    private val EVENT_LAUNCH_NASTAVENIA_IN_MENU = "settings"
    private val EVENT_LAUNCH_NASTAVENIA_STREAM = "settings_live"
    private val EVENT_LAUNCH_NASTAVENIA_BUDIK = "settings_alarm"
    private val EVENT_LAUNCH_O_APLIKACII = "about"
    private val EVENT_LAUNCH_DOPRAVNY_SERVIS = "DS"

    private val EVENT_PRIDAT_DO_OBLUB = "add_favorites"

    /**
     * Cached result of getInstance; it stays null until the first event that passes the
     * sendAnalytics check.
     */
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Returns the cached instance, creating it from the given Context on the first call; the
     * Context passed on later calls is ignored. Throws NullPointerException if the library returns
     * null, so the caller sees a failure rather than a silently dropped event.
     */
    private fun getInstance(context: Context): FirebaseAnalytics {
        if (mFirebaseAnalytics != null) {
            return mFirebaseAnalytics!!
        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)

        if (mFirebaseAnalytics == null) {
            throw NullPointerException()
        }
        return mFirebaseAnalytics!!
    }

    /**
     * Records the app launch with an empty bundle; like each sibling below, it needs the Context
     * only to reach getInstance.
     */
    fun logAppLaunch(context: Context) {
        if (logAnalytics) {
            Timber.d( "### logAppLaunch")
        }
        if (!sendAnalytics) {
            return
        }
        val bundle = Bundle()
        getInstance(context).logEvent(EVENT_LAUNCH_APP, bundle)
    }

    fun logStartStream(context: Context) {
        if (logAnalytics) {
            Timber.d( "### logStartStream")
        }
        if (!sendAnalytics) {
            return
        }
        val bundle = Bundle()
        getInstance(context).logEvent(EVENT_LAUNCH_STREAM, bundle)
    }

    /**
     * This and the methods after it print through Log.d with TAG rather than Timber; either way
     * the line appears only while logAnalytics is true.
     */
    fun logStartStreamAppBar(context: Context) {
        if (logAnalytics) {
            Log.d(TAG, "### logStartStreamAppBar")
        }
        if (!sendAnalytics) {
            return
        }
        val bundle = Bundle()
        getInstance(context).logEvent(EVENT_LAUNCH_STREAM_BAR, bundle)
    }

    fun logLaunchLiveInMenu(context: Context) {
        if (logAnalytics) {
            Log.d(TAG, "### logLaunchLiveInMenu")
        }
        if (!sendAnalytics) {
            return
        }
        val bundle = Bundle()
        getInstance(context).logEvent(EVENT_LAUNCH_LIVE, bundle)
    }

    fun logLaunchNovinkyInMenu(context: Context) {
        if (logAnalytics) {
            Log.d(TAG, "### logLaunchNovinkyInMenu")
        }
        if (!sendAnalytics) {
            return
        }
        val bundle = Bundle()
        getInstance(context).logEvent(EVENT_LAUNCH_NOVINKY_IN_MENU, bundle)
    }

    fun logLaunchTabNovinky(context: Context) {
        if (logAnalytics) {
            Log.d(TAG, "### logLaunchTabNovinky")
        }
        if (!sendAnalytics) {
            return
        }
        val bundle = Bundle()
        getInstance(context).logEvent(EVENT_LAUNCH_NOVINKY, bundle)
    }

    fun logLaunchTabSutaze(context: Context) {
        if (logAnalytics) {
            Log.d(TAG, "### logLaunchTabSutaze")
        }
        if (!sendAnalytics) {
            return
        }
        val bundle = Bundle()
        getInstance(context).logEvent(EVENT_LAUNCH_SUTAZE, bundle)
    }

    fun logLaunchTabFacebook(context: Context) {
        if (logAnalytics) {
            Log.d(TAG, "### logLaunchTabFacebook")
        }
        if (!sendAnalytics) {
            return
        }
        val bundle = Bundle()
        getInstance(context).logEvent(EVENT_LAUNCH_FACEBOOK, bundle)
    }

    fun logLaunchTabTwitter(context: Context) {
        if (logAnalytics) {
            Log.d(TAG, "### logLaunchTabTwitter")
        }
        if (!sendAnalytics) {
            return
        }
        val bundle = Bundle()
        getInstance(context).logEvent(EVENT_LAUNCH_TWITTER, bundle)
    }

    fun logLaunchTabInstagram(context: Context) {
        if (logAnalytics) {
            Log.d(TAG, "### logLaunchTabInstagram")
        }
        if (!sendAnalytics) {
            return
        }
        val bundle = Bundle()
        getInstance(context).logEvent(EVENT_LAUNCH_INSTAGRAM, bundle)
    }

    fun logLaunchTabYoutube(context: Context) {
        if (logAnalytics) {
            Log.d(TAG, "### logLaunchTabYoutube")
        }
        if (!sendAnalytics) {
            return
        }
        val bundle = Bundle()
        getInstance(context).logEvent(EVENT_LAUNCH_YOUTUBE, bundle)
    }

    fun logLaunchPodcastInMenu(context: Context) {
        if (logAnalytics) {
            Log.d(TAG, "### logLaunchPodcastInMenu")
        }
        if (!sendAnalytics) {
            return
        }
        val bundle = Bundle()
        getInstance(context).logEvent(EVENT_LAUNCH_PODCAST_IN_MENU, bundle)
    }

    fun logLaunchPodcastTabNewest(context: Context) {
        if (logAnalytics) {
            Log.d(TAG, "### logLaunchPodcastTabNewest")
        }
        if (!sendAnalytics) {
            return
        }
        val bundle = Bundle()
        getInstance(context).logEvent(EVENT_LAUNCH_PODCAST_NEWEST, bundle)
    }

    fun logLaunchPodcastTabPlaylist(context: Context) {
        if (logAnalytics) {
            Log.d(TAG, "### logLaunchPodcastTabPlaylist")
        }
        if (!sendAnalytics) {
            return
        }
        val bundle = Bundle()
        getInstance(context).logEvent(EVENT_LAUNCH_PODCAST_PLAYLIST, bundle)
    }

    /**
     * Records opening a podcast playlist, with the cleaned name under the playlist_name parameter.
     * Example: "  Ranná šou  " is trimmed and decomposed, so each accented letter becomes a base
     * letter plus a combining mark; the marks are then stripped, giving "Ranna sou".
     */
    fun logLaunchPodcastPlaylistCurrent(context: Context, playlistName: String) {
        // The trim in the next step removes every leading and trailing char whose code is at or
        // below the space, so control characters go as well as spaces.
        var asciiName = playlistName
        // strip diacritics so only ASCII characters are sent
        asciiName = Normalizer.normalize(asciiName.trim { it <= ' ' }, Normalizer.Form.NFD)
        // Removes every non-ASCII char, which after NFD means the accents; letters with no
        // decomposition, such as ß, are dropped whole rather than replaced.
        asciiName = asciiName.replace("[^\\p{ASCII}]".toRegex(), "")
        // Logs the same trimmed string that goes into the bundle.
        if (logAnalytics) {
            Log.d(TAG, "### logLaunchPodcastPlaylistCurrent " + trimEvent(asciiName))
        }
        if (!sendAnalytics) {
            return
        }
        val bundle = Bundle()
        // trimEvent runs after the ASCII stripping, so its 35-character cut counts only characters
        // that are actually sent.
        bundle.putString("playlist_name", trimEvent(asciiName))
        getInstance(context).logEvent(EVENT_LAUNCH_PODCAST_CURRENT, bundle)
    }

    /**
     * Cuts a string of 36 or more characters to its first 35; shorter strings and the empty string
     * come back unchanged. Example: a 40-character name keeps characters 0 to 34, a 36-character
     * one loses its last character, and a 35-character one is kept whole.
     */
    private fun trimEvent(eventName: String): String {
        if (!TextUtils.isEmpty(eventName)) {
            if (eventName.length >= 36) {
                return eventName.substring(0, 35)
            }
            return eventName
        }
        return eventName
    }

    fun logLaunchFavoritesInMenu(context: Context) {
        if (logAnalytics) {
            Log.d(TAG, "### logLaunchFavorites")
        }
        if (!sendAnalytics) {
            return
        }
        val bundle = Bundle()
        getInstance(context).logEvent(EVENT_LAUNCH_OBLUBENE, bundle)
    }

    fun logLaunchNastaveniaInMenu(context: Context) {
        if (logAnalytics) {
            Log.d(TAG, "### logLaunchNastaveniaInMenu")
        }
        if (!sendAnalytics) {
            return
        }
        val bundle = Bundle()
        getInstance(context).logEvent(EVENT_LAUNCH_NASTAVENIA_IN_MENU, bundle)
    }

    fun logLaunchNastaveniaStream(context: Context) {
        if (logAnalytics) {
            Log.d(TAG, "### logLaunchNastaveniaStream")
        }
        if (!sendAnalytics) {
            return
        }
        val bundle = Bundle()
        getInstance(context).logEvent(EVENT_LAUNCH_NASTAVENIA_STREAM, bundle)
    }

    fun logLaunchNastaveniaBudik(context: Context) {
        if (logAnalytics) {
            Log.d(TAG, "### logLaunchNastaveniaBudik")
        }
        if (!sendAnalytics) {
            return
        }
        val bundle = Bundle()
        getInstance(context).logEvent(EVENT_LAUNCH_NASTAVENIA_BUDIK, bundle)
    }

    fun logLaunchOAplikaciiInMenu(context: Context) {
        if (logAnalytics) {
            Log.d(TAG, "### logLaunchOAplikaciiInMenu")
        }
        if (!sendAnalytics) {
            return
        }
        val bundle = Bundle()
        getInstance(context).logEvent(EVENT_LAUNCH_O_APLIKACII, bundle)
    }

    /**
     * Context.startApplication also calls this before it looks up the target package, so every
     * launch attempt made there counts as this event.
     */
    fun logLaunchDopravnyServisInMenu(context: Context) {
        if (logAnalytics) {
            Log.d(TAG, "### logLaunchDopravnyServisInMenu")
        }
        if (!sendAnalytics) {
            return
        }
        val bundle = Bundle()
        getInstance(context).logEvent(EVENT_LAUNCH_DOPRAVNY_SERVIS, bundle)
    }

    /**
     * Records adding to favorites; like the menu events, it sends no parameters.
     */
    fun logPridatDoOblubenych(context: Context, streamItem: StreamItem) {
        if (logAnalytics) {
            Log.d(TAG, "### logPridatDoOblubenych")
        }
        if (!sendAnalytics) {
            return
        }
        val bundle = Bundle()
        getInstance(context).logEvent(EVENT_PRIDAT_DO_OBLUB, bundle)
    }
}
