/*
 * Extracts a video id from a watch URL and opens YouTube content, preferring the app and falling
 * back to the web. The id returned by parseYoutubeId is what playYoutubeVideo takes.
 * openYoutubePage opens a fixed channel page.
 */
package org.fenrovik.expres.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import org.fenrovik.expres.R

object YoutubeUtils {

    /**
     * ytUrl = https://www.youtube.com/watch?v=VIDEO_ID
     *
     * youtubeId = VIDEO_ID, or empty string if no video id
     */
    fun parseYoutubeId(ytUrl: String?) : String {
        if (ytUrl == null) return ""
        val parts = ytUrl.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        var youtubeId: String? = null
        // the last matching segment wins
        for (part in parts) {
            if (part.startsWith("watch?v=")) {
                // For watch?v=abc this yields abc. For watch?v= the trailing empty part is
                // dropped, so getOrNull gives null.
                youtubeId = part.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().getOrNull(1)
            }
        }
        // A missing or empty id becomes an empty string.
        return youtubeId?.notEmpty() ?: ""
    }

    private fun String.notEmpty(): String? {
        return takeIf { it.isNotEmpty() }
    }
}

fun Context.playYoutubeVideo(youtubeId: String) {
    val appIntent = Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:$youtubeId"))
    val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=$youtubeId"))
    // Tries the vnd.youtube scheme first and uses the watch URL only if no activity resolves the
    // app intent.
    if (appIntent.resolveActivity(packageManager) != null) {
        startActivity(appIntent)
    } else if (webIntent.resolveActivity(packageManager) != null) {
        startActivity(webIntent)
    } else {
        Toast.makeText(this, R.string.no_browser, Toast.LENGTH_LONG).show()
    }
}

fun Context.openYoutubePage() {
    val intent = Intent(Intent.ACTION_VIEW)
    intent.data = Uri.parse("https://www.youtube.com/SampleChannel")
    try {
        // Targets the YouTube app package. If that app is absent, startActivity throws
        // ActivityNotFoundException and the page opens in the browser.
        intent.setPackage("com.google.android.youtube")
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        // The catch passes the same channel URL to openUrlInBrowser.
        openUrlInBrowser(intent.data.toString())
    }
}
