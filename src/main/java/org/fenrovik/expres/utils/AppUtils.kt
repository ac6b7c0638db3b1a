/*
 * Context and Alarm extension functions that hand the user off to other apps through Intents:
 * launching an installed app or its store page, opening URLs, the settings screen and social
 * pages, plus checks for a running service and a downloaded alarm sound. Most launchers catch a
 * failed startActivity and fall back: a social page falls back to the browser, a missing app to
 * the store listing.
 */
package org.fenrovik.expres.utils

import android.app.ActivityManager
import android.app.Service
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import java.io.File
import org.fenrovik.expres.R
import org.fenrovik.expreslib.model.Alarm
import timber.log.Timber

/**
 * Start installed application or open a link in Market
 */
fun Context.startApplication(packageName: String) {
    // Starts the first launcher activity whose package matches case-insensitively. With no match,
    // or on any exception including a failed launch, it opens the store listing instead; it
    // records the DS event first on every call.
    try {
        AnalyticsUtils.logLaunchDopravnyServisInMenu(this)

        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        val resInfos = packageManager.queryIntentActivities(intent, 0)
        for (resInfo in resInfos) {
            if (resInfo.activityInfo.packageName.equals(packageName, ignoreCase = true)) {
                launchComponent(resInfo.activityInfo.packageName, resInfo.activityInfo.name)
                return
            }
        }
        showInMarket(packageName)
    }catch (e:Exception){
        showInMarket(packageName)
    }
}

fun Context.openUrlInBrowser(url:String) {
    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    try {
        startActivity(browserIntent)
    } catch (e: ActivityNotFoundException) {
        Timber.e(e, "Browser app not found")
        // Reached when no app handles ACTION_VIEW for the URL; the user gets a toast instead of a
        // crash.
        Toast.makeText(this, R.string.no_browser, Toast.LENGTH_LONG).show()
    }
}

fun Context.launchComponent(packageName: String, name: String) {
    val i = Intent(Intent.ACTION_MAIN)
    i.addCategory(Intent.CATEGORY_LAUNCHER)
    i.component = ComponentName(packageName, name)
    // Assigning flags replaces all others; NEW_TASK is needed to start an activity from a
    // non-Activity Context.
    i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    startActivity(i)
}

fun Context.showInMarket(packageName: String) {
    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        e.printStackTrace()
    }
}

/**
 * startActivity is not wrapped here, so a missing handler throws to the caller.
 */
fun Context.openAppSettings() {
    val intent = Intent()
    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
    val uri = Uri.fromParts("package", packageName, null)
    intent.data = uri
    startActivity(intent)

}

/**
 * check if some service is running
 * @param serviceClass class of the service that should be checked
 * @return true if service with name that is passed as serviceClass is running in the foreground
 */
fun Context.isServiceRunning(serviceClass: Class<out Service>): Boolean {
    val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
        if (serviceClass.name == service.service.className) {
            // Returns the foreground flag of the first matching entry, so a service running only
            // in the background yields false, as does no match.
            return service.foreground
        }
    }
    return false;
}

/**
 * Looks for a file named after the last path segment of audio in the public Alarms directory,
 * creating that directory as a side effect; a null segment or any storage error returns false.
 */
fun Alarm.isDownloaded(): Boolean {
    try {
        val targetPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS)
        targetPath.mkdirs()

        val uri = Uri.parse(audio)
        val fileName = uri.lastPathSegment
        val file = File(targetPath, fileName)

        return file.exists()
    } catch (e: Exception) {
        return false
    }
}

fun Context.openFacebookPage() {
    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000"))
        // Restricting the Intent to this package makes startActivity throw when the app is absent,
        // which leads to the browser fallback.
        intent.setPackage("com.facebook.katana")
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    } catch (e: Exception) {
        openUrlInBrowser("https://www.facebook.com/sampleradio")
    }

}

fun Context.openInstagramPage() {
    try {
        val instagramPackageName = "com.instagram.android"
        val instagramIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/sampleradio"))
        instagramIntent.setPackage(instagramPackageName)
        instagramIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(instagramIntent)
    } catch (e: Exception) {
        openUrlInBrowser("https://instagram.com/sampleradio")
    }
}

private const val soundcloudPageId = "00000000"
fun Context.openSoundCloudPage() {
    try {
        // No package is set, so this works only if an installed app claims the scheme; otherwise
        // the browser fallback runs.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("soundcloud://users:$soundcloudPageId"))
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    } catch (e: Exception) {
        openUrlInBrowser("https://soundcloud.com/sampleradio")
    }

}
