package org.fenrovik.expreslib

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

import androidx.core.content.ContextCompat

import org.fenrovik.expreslib.enums.ConnectionType

/**
 * A null receiver yields false without querying connectivity.
 */
fun Context?.isNetworkAvailable(): Boolean {
    return this?.getActiveNetworkType()?.isNetAvailable ?: false
}

@Suppress("deprecation")
fun Context.getActiveNetworkType(): ConnectionType {
    // May be null; both branches then report DISCONNECTED.
    val connectivityManager = ContextCompat.getSystemService(this, ConnectivityManager::class.java)
    // activeNetwork and getNetworkCapabilities exist only from API 23 (M), so older devices use
    // the deprecated NetworkInfo type.
    return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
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
                // Checked in order, so a network with several transports takes the first match.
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
