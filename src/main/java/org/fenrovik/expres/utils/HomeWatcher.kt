/*
 * Listens for the system broadcast sent when system dialogs close and turns its reason extra into
 * listener callbacks: the home key triggers onHomePressed and recent apps triggers
 * onHomeLongPressed. Call setOnHomePressedListener first, because it creates the receiver. Until
 * then, startWatch and stopWatch do nothing. stopWatch unregisters whichever receiver the field
 * holds at that moment.
 */
package org.fenrovik.expres.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log

import org.fenrovik.expres.interfaces.OnHomePressedListener

class HomeWatcher constructor(private val mContext: Context) {
    private val mFilter: IntentFilter = IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
    private var mListener: OnHomePressedListener? = null
    private var mReceiver: InnerReceiver? = null

    companion object {
        internal val TAG: String = "hg"
    }


    inner class InnerReceiver : BroadcastReceiver() {
         val SYSTEM_DIALOG_REASON_KEY: String = "reason"
         val SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS: String = "globalactions"
         val SYSTEM_DIALOG_REASON_RECENT_APPS: String = "recentapps"
         val SYSTEM_DIALOG_REASON_HOME_KEY: String = "homekey"

        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.getAction()
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS == action) {
                val reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY)
                // Broadcasts without a reason extra are logged nowhere and ignored.
                if (reason != null) {
                    Log.e(HomeWatcher.TAG, "action:" + action + ",reason:" + reason)
                    if (mListener != null) {
                        // Other reasons, such as globalactions, produce no callback.
                        if (reason == SYSTEM_DIALOG_REASON_HOME_KEY) {
                            mListener!!.onHomePressed()
                        } else if (reason == SYSTEM_DIALOG_REASON_RECENT_APPS) {
                            mListener!!.onHomeLongPressed()
                        }
                    }
                }
            }
        }
    }

    fun setOnHomePressedListener(listener: OnHomePressedListener) {
        this.mListener = listener
        // Set the listener before startWatch, so that the receiver stopWatch unregisters is the
        // one that was registered.
        mReceiver = InnerReceiver()
    }

    fun startWatch() {
        val mReceiver = this.mReceiver
        if (mReceiver != null) {
            mContext.registerReceiver(mReceiver, mFilter)
        }
    }

    fun stopWatch() {
        val mReceiver = this.mReceiver
        if (mReceiver != null) {
            // Android throws IllegalArgumentException for a receiver that is not registered, so
            // call this only after startWatch.
            mContext.unregisterReceiver(mReceiver)
        }
    }
}
