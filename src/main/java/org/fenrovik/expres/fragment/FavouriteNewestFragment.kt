/*
 * Shows the favourites from FavouriteDbHelper in a RecyclerView and reloads them off the main
 * thread each time the fragment resumes. The sort order comes from the "position" argument, which
 * is handed to the background task: 1 sorts by song title ascending, and any other value sorts by
 * date descending. The result of isSmartphone() picks the adapter and what a tap does: a list that
 * opens TrackDetailActivity, or a grid that opens a TrackDetailFragment dialog. The host activity
 * must implement OnFavouriteClickedListener, which onAttach enforces, and onStop cancels a load
 * that is still running.
 */
package org.fenrovik.expres.fragment

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import org.koin.android.ext.android.inject
import org.fenrovik.expres.R
import org.fenrovik.expres.activities.TrackDetailActivity
import org.fenrovik.expres.adapters.FavouriteAdapter
import org.fenrovik.expres.adapters.FavouriteGridAdapter
import org.fenrovik.expres.adapters.FavouriteListAdapter
import org.fenrovik.expres.interfaces.CloseListener
import org.fenrovik.expres.interfaces.OnFavouriteClickedListener
import org.fenrovik.expres.interfaces.RefreshListener
import org.fenrovik.expres.views.CustomProgressBar
import org.fenrovik.expreslib.db.FavouriteDbHelper
import org.fenrovik.expreslib.model.StreamItem

class FavouriteNewestFragment : BaseFragment() {
    /**
     * Holds the latest load so onStop can cancel it; each fillList call replaces it.
     */
    private var loadItemsAsync: LoadStreamItemsAsyncTask? = null
    private var recyclerView: RecyclerView? = null
    var progress: CustomProgressBar? = null

    /**
     * Built on first access in onCreateView, so isSmartphone() is checked once per fragment
     * instance and the adapter choice then stays fixed.
     */
    private val favouriteAdapter: FavouriteAdapter<*> by lazy {
        if(isSmartphone()) {
            FavouriteListAdapter().apply {
                // Notifies the host first, then opens TrackDetailActivity with the track's title,
                // artist text, thumbnail and video URL, flags that it was reached from favourites
                // and not from the stream, and marks the favourite menu entry as active.
                customItemClickListener = { item ->
                    favouriteClickedListener.onFavouriteClicked()
                    val intent = Intent(activity, TrackDetailActivity::class.java)
                    val bundle = Bundle()
                    bundle.putBoolean("ARG_BACKTOSTREAM", false)
                    bundle.putBoolean("ARG_JUMPFROMFAV", true)
                    bundle.putString("title", item.song)
                    bundle.putString("text", item.interpret)
                    bundle.putString("image", item.thumbUrl)
                    bundle.putString("url", item.youtube)
                    intent.putExtra("activeMenu", R.id.favourite)
                    intent.putExtras(bundle)
                    startActivity(intent)
                }
            }
        } else {
            FavouriteGridAdapter().apply {
                // Notifies the host, then shows the details as a dialog instead of starting a new
                // activity.
                customItemClickListener = { item ->
                    favouriteClickedListener.onFavouriteClicked()
                    showDialog(item)
                    progress?.visibility = View.GONE
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.favourite_tab_fragment, container, false)
        progress = rootView.findViewById(R.id.favourite_progress)
        recyclerView = rootView.findViewById(R.id.favourite_list)

        // Stays hidden until the background task's onPreExecute shows it.
        progress?.isVisible = false

        recyclerView?.adapter = favouriteAdapter
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the list is read again from the database each time the fragment
        // returns to the foreground.
        fillList()
    }

    fun fillList() {
        // An empty argument bundle gives tab 0; otherwise the int stored under "position" is used,
        // and Bundle.getInt returns 0 when that key is absent.
        val pos = if (arguments != null && arguments!!.isEmpty) 0 else arguments!!.getInt(POSITION)
        loadItemsAsync = LoadStreamItemsAsyncTask()
        loadItemsAsync!!.execute(pos)
    }

    fun showDialog(item: StreamItem) {
        val dialog = TrackDetailFragment().apply {
            arguments = Bundle().apply {
                putString("title", item.song)
                putString("text", item.interpret)
                putString("image", item.thumbUrl)
                putString("url", item.youtube)
            }
            setCloseListener(object : CloseListener {
                override fun onClose() {
                    // Fires only if setRefreshListener was called; otherwise closing the dialog
                    // does nothing here.
                    refreshListener?.onRefresh()
                }
            })
        }
        dialog.show(activity!!.supportFragmentManager, "dialog")
    }

    lateinit var favouriteClickedListener: OnFavouriteClickedListener

    /**
     * Throws a ClassCastException naming the activity if the host lacks
     * OnFavouriteClickedListener, so favouriteClickedListener is set before any click handler
     * reads it.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        try {
            favouriteClickedListener = activity as OnFavouriteClickedListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement OnFavouriteClickedListener")
        }
    }

    override fun onStop() {
        super.onStop()
        // cancel(true) may interrupt the database read, and a cancelled AsyncTask skips
        // onPostExecute, so the adapter is not updated after the fragment has stopped.
        if(loadItemsAsync != null && !loadItemsAsync!!.isCancelled) {
            loadItemsAsync!!.cancel(true)
        }
    }

    private var refreshListener: RefreshListener? = null

    fun setRefreshListener(refreshListener: RefreshListener) {
        this.refreshListener = refreshListener
    }

    companion object {
        private const val POSITION = "position"
    }

    private inner class LoadStreamItemsAsyncTask : AsyncTask<Int, Void, List<StreamItem>>() {
        /**
         * Koin's inject resolves through the enclosing fragment and is lazy, so the helper is
         * looked up on its first use inside doInBackground.
         */
        private val favouriteDbHelper: FavouriteDbHelper by inject()

        override fun onPreExecute() {
            progress?.isVisible = true
        }

        // Tab 1 is sorted by song title, every other tab by date
        override fun doInBackground(vararg tabs: Int?): List<StreamItem> {
            // Takes the single value passed to execute in fillList; for example, execute(1) takes
            // the title branch, while 0, 2 or null fall through to date order.
            return when (tabs.first()) {
                0 -> favouriteDbHelper.getAllStreamItems(
                    FavouriteDbHelper.SortColumn.DATE,
                    FavouriteDbHelper.SortOrder.DESC)
                1 -> favouriteDbHelper.getAllStreamItems(
                    FavouriteDbHelper.SortColumn.SONG_TITLE,
                    FavouriteDbHelper.SortOrder.ASC)
                else -> favouriteDbHelper.getAllStreamItems(
                    FavouriteDbHelper.SortColumn.DATE,
                    FavouriteDbHelper.SortOrder.DESC)
            }
        }

        override fun onPostExecute(result: List<StreamItem>?) {
            // A null result leaves the current adapter contents unchanged, but the progress bar is
            // hidden either way.
            if (result != null) {
                favouriteAdapter.setData(result)
            }
            progress?.isVisible = false
        }
    }
}
