/*
 * Gives dialog fragments a hook for network changes: while resumed, a receiver listens for
 * connectivity broadcasts and calls onConnected or onDisconnected, which subclasses override. It
 * also reports whether the portrait_only flag marks the device as a smartphone.
 */
package org.fenrovik.expres.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager

import androidx.fragment.app.DialogFragment

import org.fenrovik.expres.R
import org.fenrovik.expreslib.isNetworkAvailable

import timber.log.Timber

open class BaseDialogFragment : DialogFragment() {

    protected fun isSmartphone() = resources.getBoolean(R.bool.portrait_only)

    override fun onResume() {
        super.onResume()

        // This registration pairs with the removal in onPause, and failures are only logged, which
        // also covers unregistering a receiver that never got registered.
        try {
            activity?.registerReceiver(connectionChange, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        } catch (e: Exception) {
            Timber.i(e)
        }
    }

    override fun onPause() {
        super.onPause()

        try {
            activity?.unregisterReceiver(connectionChange)
        } catch (e: Exception) {
            Timber.i(e)
        }
    }

    private val connectionChange = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            val activity = this@BaseDialogFragment.activity
            // With no activity, the change counts as a disconnect.
            if (activity != null && activity.isNetworkAvailable()) {
                this@BaseDialogFragment.onConnected()
            } else {
                this@BaseDialogFragment.onDisconnected()
            }
        }
    }

    protected open fun onConnected() {}

    protected open fun onDisconnected() {}
}
