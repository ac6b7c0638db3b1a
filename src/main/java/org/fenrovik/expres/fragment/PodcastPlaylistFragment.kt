/*
 * Lists podcasts from ExpresService in a RecyclerView, and when an item is tapped it opens a
 * full-screen dialog with buttons that open the podcast in an app. onCreateView binds the views,
 * sets their first visibility from the network state, wires pull-to-refresh and starts the first
 * download. Each download replaces the adapter data with the response sorted newest first. The
 * first load and later refreshes share the same loader views, and both network callbacks clear
 * them. Each link button tries its app intent and falls back to a store page when no activity can
 * handle it.
 */
package org.fenrovik.expres.fragment

import android.app.Dialog
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import org.koin.android.ext.android.getKoin
import org.fenrovik.expres.R
import org.fenrovik.expres.adapters.PodcastListAdapter
import org.fenrovik.expres.views.CustomSwipeRefreshLayout
import org.fenrovik.expreslib.isNetworkAvailable
import org.fenrovik.expreslib.ExpresService
import org.fenrovik.expreslib.model.Podcast

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

class PodcastPlaylistFragment : BaseFragment() {
    private var ltLoader: CustomSwipeRefreshLayout? = null

    private var recyclerView: RecyclerView? = null
    private var progress: View? = null
    private var detailLayout: LinearLayout? = null
    private var detailFrame: FrameLayout? = null
    private var contentFail: TextView? = null

    /**
     * The adapter gets showPodcastDialog as its item callback, so a tap on a row opens that
     * podcast's dialog.
     */
    private val podcastAdapter: PodcastListAdapter by lazy {
        PodcastListAdapter(::showPodcastDialog)
    }


    /**
     * The order matters: views must be bound before setData toggles them, and the refresh listener
     * is set before the first download starts.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        val rootView = inflater.inflate(R.layout.podcast_tab_fragment, container, false)

        findViews(rootView)
        setData()
        setListeners()
        downloadData()
        return rootView
    }

    private fun findViews(rootView: View) {
        recyclerView = rootView.findViewById(R.id.podcast_list)
        ltLoader = rootView.findViewById(R.id.ltLoader)

        progress = rootView.findViewById(R.id.podcast_progress)
        detailLayout = rootView.findViewById(R.id.detail_layout)
        detailFrame = rootView.findViewById(R.id.detail_frame)
        contentFail = rootView.findViewById(R.id.mainview_error)
        recyclerView?.run {
            adapter = podcastAdapter
            // Uses one column when isSmartphone() is true and two staggered vertical columns
            // otherwise.
            layoutManager = if (isSmartphone()) LinearLayoutManager(activity) else StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        }
    }

    /**
     * Each call sends a new request and does not cancel one still in flight; whichever response
     * arrives replaces the list. When offline, only the refresh spinner is stopped, and the error
     * view is not touched here.
     */
    private fun downloadData() {
        val activity = activity
        if (activity != null && activity.isNetworkAvailable()) {
            // The centre progress view is shown only when pull-to-refresh is not already spinning,
            // so two indicators never show at once.
            progress?.isVisible = ltLoader?.isRefreshing == false

            getKoin().get<ExpresService>()
                .getPodcasts().enqueue(object : Callback<List<Podcast>> {

                    // On failure the list keeps its current items; the error is only logged.
                    override fun onFailure(call: Call<List<Podcast>>, t: Throwable) {
                        setRefreshing(ltLoader, false)
                        progress?.visibility = View.GONE
                        Timber.w(t)
                    }

                    override fun onResponse(call: Call<List<Podcast>>, response: Response<List<Podcast>>) {
                        setRefreshing(ltLoader, false)
                        progress?.visibility = View.GONE

                        // A null body, as from an error status, leaves the adapter unchanged.
                        response.body()?.run {
                            // Sorts by modified, newest first, before the list goes to the
                            // adapter.
                            val playlist = sortedByDescending { it.modified }
                            podcastAdapter.setData(playlist)
                        }

                    }
                })

        } else {
            setRefreshing(ltLoader, false)
        }
    }

    /**
     * Sets the first visibility before any data arrives: offline shows only the error text, and
     * online shows the list plus the progress view until a callback hides it.
     */
    private fun setData() {
        if (context != null && !context.isNetworkAvailable()) {
            contentFail?.visibility = View.VISIBLE
            recyclerView?.visibility = View.GONE
            progress?.visibility = View.GONE
        } else {
            contentFail?.visibility = View.GONE
            recyclerView?.visibility = View.VISIBLE
            progress?.visibility = View.VISIBLE
        }
    }

    private fun setListeners() {
        // The pull gesture reloads only when online; otherwise it stops the spinner at once and
        // shows a short toast.
        ltLoader?.setOnRefreshListener {
            val context = context
            if (context != null && context.isNetworkAvailable()) {
                setRefreshing(ltLoader, true)
                downloadData()
            } else {
                setRefreshing(ltLoader, false)
                Toast.makeText(activity, R.string.no_connection, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Builds a fresh dialog on each tap, so nothing carries over between podcasts.
     */
    internal fun showPodcastDialog(podcastPlaylist: Podcast) {

        val dialogView = layoutInflater.inflate(R.layout.dialog_podcast, null)

        val podcastDialog = Dialog(requireContext())
        podcastDialog.run {
            setContentView(dialogView, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
            // setCanceledOnTouchOutside(true) makes the dialog cancelable again, so the back
            // button closes it too, as do a tap outside it and the close button.
            setCancelable(false)
            setCanceledOnTouchOutside(true)
        }

        dialogView.findViewById<View>(R.id.close_btn)
            .setOnClickListener { podcastDialog.dismiss() }

        val googleBtn = dialogView.findViewById<View>(R.id.google_podcast)
        googleBtn.setOnClickListener {
            openGooglePodcast(podcastDialog, podcastPlaylist)
        }
        val spotifyBtn = dialogView.findViewById<View>(R.id.spotify_podcast)
        spotifyBtn.setOnClickListener {
            openSpotify(podcastDialog, podcastPlaylist)
        }

        val podcast = podcastPlaylist.podcast
        // A button shows only when the podcast map has a non-null link under its key, so
        // openGooglePodcast and openSpotify are reached only with a link present.
        googleBtn.visibility = if (podcast["google"] != null) View.VISIBLE else View.GONE
        spotifyBtn.visibility = if (podcast["spotify"] == null) View.GONE else View.VISIBLE

        // now that the dialog is set up, it's time to show it
        podcastDialog.run {
            show()
            window?.run {
                // New LayoutParams with MATCH_PARENT in both directions replace the window
                // attributes, so the dialog fills the screen after it is shown.
                val params = WindowManager.LayoutParams()
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                params.height = ViewGroup.LayoutParams.MATCH_PARENT

                attributes = params
            }
        }
    }

    private fun openSpotify(dialog: Dialog, podcastPlaylist: Podcast) {
        val uri = podcastPlaylist.podcast["spotify"]
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        // queryIntentActivities finds the activities that can open the link, and takeIf turns an
        // empty list into null. If no activity can open the link, the user is sent to the store
        // listing of the app instead.
        if (context?.packageManager?.queryIntentActivities(intent, 0)?.takeIf(List<ResolveInfo>::isNotEmpty) != null)
            startActivity(intent)
        else
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.spotify.music")))

        // Dismisses the dialog whichever branch launched.
        dialog.dismiss()
    }

    private fun openGooglePodcast(dialog: Dialog, podcastPlaylist: Podcast) {
        val uri = podcastPlaylist.podcast["google"]
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        // Uses the same check and fallback as openSpotify, with the "google" link and its own
        // store listing.
        if (context?.packageManager?.queryIntentActivities(intent, 0)?.takeIf(List<ResolveInfo>::isNotEmpty) != null)
            startActivity(intent)
        else
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.getPodcasts")))
        dialog.dismiss()
    }

}
