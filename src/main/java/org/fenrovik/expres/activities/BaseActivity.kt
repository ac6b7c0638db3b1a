/*
 * Base activity that injects ExpresPreferences through Koin and keeps a HomeWatcher running only
 * between onStart and onStop. The watcher gets a listener whose callbacks do nothing, and
 * runCatching drops any exception thrown while creating, starting or stopping it.
 */
package org.fenrovik.expres.activities

import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.koin.android.ext.android.inject
import org.fenrovik.expres.interfaces.OnHomePressedListener
import org.fenrovik.expres.utils.HomeWatcher
import org.fenrovik.expreslib.ExpresPreferences

abstract class BaseActivity : AppCompatActivity() {

    private var mHomeWatcher: HomeWatcher? = null
    protected val prefs: ExpresPreferences by inject()

    override fun onStart() {
        super.onStart()
        runCatching {
            mHomeWatcher = HomeWatcher(this).apply {
                setOnHomePressedListener(object : OnHomePressedListener {
                    override fun onHomePressed() {}
                    override fun onHomeLongPressed() {}
                })
                startWatch()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        runCatching {
            mHomeWatcher?.stopWatch()
        }
    }

    protected fun setRefreshing(view: SwipeRefreshLayout?, state: Boolean) {
        // Posting defers the change to the view's message queue on the UI thread; a null view
        // makes this do nothing.
        view?.post { view.isRefreshing = state }
    }

}
