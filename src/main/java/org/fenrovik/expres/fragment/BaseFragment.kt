/*
 * Base for the app's fragments: while resumed, it listens for connectivity broadcasts and turns
 * each one into an onConnected or onDisconnected call for subclasses to override. It also offers a
 * shared Handler, a smartphone check, a network check and a helper that sets a
 * SwipeRefreshLayout's spinner, and it logs each fragment's creation by class name.
 */
package org.fenrovik.expres.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler

import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import org.fenrovik.expres.R
import org.fenrovik.expreslib.isNetworkAvailable

import timber.log.Timber

open class BaseFragment : Fragment() {

    protected var handler = Handler()

    /**
     * This returns false while the fragment is not added, since reading resources needs an
     * attached context.
     */
    protected open fun isSmartphone() = isAdded && resources.getBoolean(R.bool.portrait_only)

    /**
     * It gives false when the fragment has no context.
     */
    protected fun isNetworkAvailable(): Boolean = context?.let { it.isNetworkAvailable() } ?: false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("Fragment creating - %s", this.javaClass.simpleName)
    }

    override fun onResume() {
        super.onResume()

        try {
            activity?.registerReceiver(connectionChange, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        } catch (e: Exception) {
            Timber.w(e)
        }
    }

    override fun onPause() {
        super.onPause()

        // Failures are logged as warnings, including an attempt to unregister a receiver that was
        // never registered.
        try {
            activity?.unregisterReceiver(connectionChange)
        } catch (e: Exception) {
            Timber.w(e)
        }
    }

    private val connectionChange = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            val activity = this@BaseFragment.activity
            if (activity != null && activity.isNetworkAvailable()) {
                this@BaseFragment.onConnected()
            } else {
                this@BaseFragment.onDisconnected()
            }
        }
    }

    protected fun setRefreshing(view: SwipeRefreshLayout?, state: Boolean) {
        // The change is posted so it runs from the view's own message queue after pending work,
        // and a null view does nothing.
        view?.post {
            view.isRefreshing = state
        }
    }

    protected open fun onConnected() {}

    protected open fun onDisconnected() {}
}
