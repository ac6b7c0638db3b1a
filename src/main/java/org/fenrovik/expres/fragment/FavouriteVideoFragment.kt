/*
 * Lists favourite stream items with the newest first and reports the tapped item to the host
 * activity, which must implement OnFavouriteSelectedListener. onCreateView inflates the views.
 * Once the activity is created, an AsyncTask fetches the items from FavouriteDbHelper through
 * Koin's root scope on a background thread. Back on the main thread it fills the adapter and only
 * then installs the click handler. Between taps the handler keeps lastSelectedItem as the one
 * highlighted row.
 */
package org.fenrovik.expres.fragment

import android.app.Activity
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import org.koin.android.ext.android.getKoin
import org.fenrovik.expres.utils.rootScope
import org.fenrovik.expres.R
import org.fenrovik.expres.adapters.FavouriteListAdapter
import org.fenrovik.expres.interfaces.OnFavouriteSelectedListener
import org.fenrovik.expres.views.CustomProgressBar
import org.fenrovik.expreslib.db.FavouriteDbHelper
import org.fenrovik.expreslib.model.StreamItem

class FavouriteVideoFragment : Fragment() {
    var progress: CustomProgressBar? = null
    /**
     * Created on first access in onCreateView and kept for the fragment's lifetime, so
     * onPostExecute fills the same instance the RecyclerView shows.
     */
    private val favouriteListAdapter: FavouriteListAdapter  by lazy {
        FavouriteListAdapter()
    }
    /**
     * The row view currently painted grey; null before the first tap, or when the tapped row had
     * no view holder laid out.
     */
    var lastSelectedItem: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fav_video_tab_fragment, container, false)
        val recyclerView = rootView.findViewById<RecyclerView>(R.id.favourite_list)
        progress = rootView.findViewById(R.id.favourite_progress)

        progress?.visibility = View.GONE

        recyclerView.adapter = favouriteListAdapter

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Started each time onActivityCreated runs; the task is not stored, so nothing here
        // cancels it.
        object : AsyncTask<Void, Void, List<StreamItem>>() {

            override fun onPreExecute() {
                progress?.visibility = View.VISIBLE
            }

            override fun doInBackground(vararg voids: Void): List<StreamItem> {
                // Looks up the helper in Koin's root scope with no qualifier and no parameters.
                val favouriteDbHelper: FavouriteDbHelper = getKoin().rootScope.get(FavouriteDbHelper::class, null, null)
                return favouriteDbHelper.getAllStreamItems(
                    FavouriteDbHelper.SortColumn.DATE,
                    FavouriteDbHelper.SortOrder.DESC)
            }

            // The click handler is installed only here, after the data is set, so none is set
            // while the load is running.
            override fun onPostExecute(streamItems: List<StreamItem>) {
                favouriteListAdapter.setData(streamItems)
                // Marks the tapped row grey and resets the previously marked one to white before
                // passing the item on.
                favouriteListAdapter.customItemClickListener = { item ->
                        val row = view?.findViewById<RecyclerView>(R.id.favourite_list)
                            ?.findViewHolderForAdapterPosition(favouriteListAdapter.currentList.indexOf(item))?.itemView
                        if (lastSelectedItem != null) {
                            // The tapped row is found from the item's index in currentList.
                            // findViewHolderForAdapterPosition returns null for a row that is not
                            // laid out, and then nothing turns grey and lastSelectedItem becomes
                            // null. On the first tap there is no previous row to reset.
                            lastSelectedItem?.setBackgroundColor(resources.getColor(R.color.white))
                        }
                        row?.setBackgroundColor(resources.getColor(R.color.grey_f2f))
                        lastSelectedItem = row
                        if(favouriteSelectedListener != null) {
                            // onAttach either assigns this listener or throws, so it is non-null
                            // after attachment unless it is set to null from outside.
                            favouriteSelectedListener?.onFavouriteSelected(item)
                        }
                    }
                // Hidden only after the data and the click handler are both in place.
                progress?.visibility = View.GONE
            }
        }.execute()
    }

    var favouriteSelectedListener: OnFavouriteSelectedListener? = null

    /**
     * Throws a ClassCastException naming the activity if it does not implement
     * OnFavouriteSelectedListener.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        if(activity is OnFavouriteSelectedListener) {
            favouriteSelectedListener = activity
        } else {
            throw ClassCastException("$activity must implement OnFavouriteSelectedListener")
        }
    }
}
