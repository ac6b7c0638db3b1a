/*
 * Shows a live stream's current song, a list of recent songs, like, dislike and favourite
 * controls, and a banner ad on non-smartphone layouts. Each emission of app.loadPlaylistLiveData
 * fills the adapter with the recent songs and passes the current one to loadStream. loadStream
 * redraws the player only when the song title changes, and initLikeDislikeButtons then sets the
 * controls from the local like and favourite databases. Click handlers and LikeTask all read the
 * shared streamItem and buttonLiked fields. onCreate must bind the views before listeners or data
 * are set, because every view field is lateinit.
 */
package org.fenrovik.expres.activities

import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.doubleclick.PublisherAdView

import org.koin.android.ext.android.getKoin
import org.fenrovik.expres.utils.rootScope
import org.fenrovik.expres.R
import org.fenrovik.expres.adapters.ExpresStreamAdapter
import org.fenrovik.expres.fragment.TrackDetailFragment
import org.fenrovik.expres.services.StreamService
import org.fenrovik.expres.utils.AnalyticsUtils
import org.fenrovik.expres.utils.StreamUtils
import org.fenrovik.expres.utils.YoutubeUtils
import org.fenrovik.expres.utils.playYoutubeVideo
import org.fenrovik.expres.views.CustomProgressBar
import org.fenrovik.expreslib.ExpresService
import org.fenrovik.expreslib.db.FavouriteDbHelper
import org.fenrovik.expreslib.db.LikeDbHelper
import org.fenrovik.expreslib.isNetworkAvailable
import org.fenrovik.expreslib.model.StreamItem

class ExpresActivity : DrawerActivity() {
    /**
     * Song the controls act on; loadStream sets it, and initLikeDislikeButtons may replace it with
     * the stored favourite row.
     */
    var streamItem: StreamItem? = null

    lateinit var publisherAdView: PublisherAdView

    lateinit var favouritesButton: Button

    lateinit var favouritesAddedButton: Button

    private lateinit var ltLoader: SwipeRefreshLayout

    private lateinit var playerImage: SimpleDraweeView

    private lateinit var gradientImage: ImageView

    private lateinit var playYtButton: Button

    private lateinit var songTitle: TextView

    private lateinit var songArtist: TextView

    private lateinit var ltLikeDislike: LinearLayout
    private lateinit var ltLikeDislikeClick: LinearLayout

    private lateinit var likeButton: Button

    private lateinit var dislikeButton: Button

    private lateinit var likeActiveButton: Button

    private lateinit var dislikeActiveButton: Button

    /**
     * Previous item passed to loadStream; only its song title is compared to decide whether the
     * player must be redrawn.
     */
    private var currentStreamItem: StreamItem? = null

    private lateinit var dividerLine: View

    private lateinit var ltLike: LinearLayout

    private lateinit var ltDislike: LinearLayout

    private lateinit var progress: CustomProgressBar

    private lateinit var contentFail: TextView

    private lateinit var publisherAdViewHolder: ViewGroup

    /**
     * Vote state of the shown song: -1 for no stored vote, 1 for liked and 0 for disliked, as set
     * by initLikeDislikeButtons.
     */
    private var liked = -1

    /**
     * True for three seconds after a first back press, so that a second press within that window
     * stops the stream service and finishes.
     */
    private var exit = false

    /**
     * Vote that the next LikeTask stores and sends; it is also passed to the detail dialog when no
     * item is given.
     */
    private var buttonLiked = false

    val adRequest: PublisherAdRequest by lazy {
        PublisherAdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID_1")
                .addTestDevice("YOUR_TEST_DEVICE_ID_2")
                .addTestDevice("YOUR_TEST_DEVICE_ID_3")
                .addTestDevice("YOUR_TEST_DEVICE_ID_4")
                .build()
    }

    private lateinit var playlistRecycler: RecyclerView

    /**
     * Row clicks open TrackDetailActivity on smartphones and a TrackDetailFragment dialog
     * otherwise, with the same four song fields in both. It is created lazily, so isSmartphone()
     * and adRequest are first read when setData assigns the adapter.
     */
    private val playlistAdapter: ExpresStreamAdapter by lazy {
        ExpresStreamAdapter(isSmartphone(), adRequest) {
            if (isSmartphone()) {
                val trackDetail = Intent(this@ExpresActivity, TrackDetailActivity::class.java)
                val bundle = Bundle()
                bundle.putString("title", it.song)
                bundle.putString("text", it.interpret)
                bundle.putString("image", it.thumbUrl)
                bundle.putString("url", it.youtube)
                bundle.putInt("activeMenu", activeMenuItem)
                trackDetail.putExtras(bundle)
                startActivity(trackDetail)
            } else {
                showDialog(it)
            }
        }
    }

    private lateinit var playButton: ToggleButton
    /**
     * Builds a new one-element list on each call, so it can only be used after findViews has
     * assigned playButton.
     */
    override fun getAudioControlButtons(): MutableList<ToggleButton> = mutableListOf(playButton)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window feature is requested before setContentView, as Android requires; findViews
        // must run before the other steps, which use the lateinit views.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_expres)
        findViews()
        initLayoutNoTitle()
        setListeners()
        setData()
        // streamItem is still null here, and null never equals the string resource, so the song
        // controls start visible.
        showCurrentSongButtons(streamItem)
        AnalyticsUtils.logLaunchLiveInMenu(this)
    }

    /**
     * Hides the player art until loadStream has an image, and sets the initial visibility from
     * network state at launch.
     */
    private fun setData() {
        playerImage.visibility = View.GONE
        gradientImage.visibility = View.INVISIBLE
        if (!isSmartphone()) {
            val vto = publisherAdViewHolder.viewTreeObserver
            vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val obs = publisherAdViewHolder.viewTreeObserver
                    // The listener removes itself first so the sizing runs once, after the first
                    // layout, when measuredWidth is known.
                    obs.removeOnGlobalLayoutListener(this)
                    if (isSmartphone()) {
                        publisherAdView.setAdSizes(AdSize.BANNER)
                    } else {
                        // Width is in pixels; for example 600 picks FULL_BANNER, 800 picks
                        // LEADERBOARD and 400 falls through to BANNER.
                        val viewSize = publisherAdViewHolder.measuredWidth
                        if (469 <= viewSize && viewSize <= 727) {
                            publisherAdView.setAdSizes(AdSize.FULL_BANNER)
                        } else if (publisherAdViewHolder.measuredWidth >= 728) {
                            publisherAdView.setAdSizes(AdSize.LEADERBOARD)
                        } else {
                            publisherAdView.setAdSizes(AdSize.BANNER)
                        }
                    }
                    // The ad view is only added to the holder once an ad loads, and the holder
                    // stays hidden if loading fails.
                    publisherAdView.adListener = object : AdListener() {
                        override fun onAdLoaded() {
                            publisherAdViewHolder.removeAllViews()
                            publisherAdViewHolder.addView(publisherAdView)

                            publisherAdViewHolder.visibility = View.VISIBLE
                        }

                        override fun onAdFailedToLoad(errorCode: Int) {
                            publisherAdViewHolder.visibility = View.GONE
                        }
                    }
                    publisherAdViewHolder.visibility = View.GONE
                    publisherAdView.loadAd(adRequest)
                }
            })
        }
        contentFail.visibility = if (!isNetworkAvailable()) View.VISIBLE else View.GONE
        playlistRecycler.visibility = if (isNetworkAvailable()) View.VISIBLE else View.GONE
        playlistRecycler.adapter = playlistAdapter
        dividerLine.visibility = if (isSmartphone()) View.VISIBLE else View.GONE
        // With no network at launch, voting and favouriting start disabled; initLikeDislikeButtons
        // re-enables like and dislike later when no vote is stored.
        if (!isNetworkAvailable()) {
            likeButton.isEnabled = false
            dislikeButton.isEnabled = false
            favouritesButton.isEnabled = false
        }
        // The buttons swap at once, without waiting for the database write to finish.
        favouritesButton.setOnClickListener {
            // Items whose lowercased title matches R.string.text_bavi_nas can't be added to
            // favourites, nor can a song before the first one has loaded.
            if (streamItem != null && streamItem?.song?.toLowerCase() != getString(R.string.text_bavi_nas)) {
                streamItem?.let { AnalyticsUtils.logPridatDoOblubenych(applicationContext, it) }
                // AsyncTask.execute uses the serial executor, so this insert and a later delete
                // from the other button run in the order they are submitted.
                AsyncTask.execute { getKoin().rootScope.get<FavouriteDbHelper>().createFavourite(streamItem) }
                favouritesButton.visibility = View.GONE
                favouritesAddedButton.visibility = View.VISIBLE
            }
        }
        favouritesAddedButton.setOnClickListener {
            streamItem?.let {
                if (it.song.toLowerCase() != getString(R.string.text_bavi_nas)) {
                    AsyncTask.execute {
                        val favourites = getKoin().rootScope.get<FavouriteDbHelper>()
                        // A reload replaces the item, so the stored row's id is copied onto it first.
                        favourites.getStreamItemBySongAndInterpret(it.song, it.interpret)?.let { stored -> it.id = stored.id }
                        favourites.deleteStreamItem(it)
                    }
                    favouritesButton.visibility = View.VISIBLE
                    favouritesAddedButton.visibility = View.GONE
                }
            }
        }
        // When setData runs from onCreate, liked still holds its initial -1, so both vote
        // listeners are attached; afterwards initLikeDislikeButtons blocks repeat votes by
        // disabling the layouts.
        if (liked != 0 && liked != 1) {
            ltLike.setOnClickListener {
                if (streamItem?.song?.toLowerCase() != getString(R.string.text_bavi_nas)) {
                    buttonLiked = true
                    LikeTask().execute()
                }
            }
            ltDislike.setOnClickListener {
                if (streamItem?.song?.toLowerCase() != getString(R.string.text_bavi_nas)) {
                    buttonLiked = false
                    LikeTask().execute()
                }
            }
        }
    }

    private fun findViews() {
        drawer = findViewById(R.id.drawer_layout)
        ltLoader = findViewById(R.id.ltLoader)
        songTitle = findViewById(R.id.player_song_title)
        songArtist = findViewById(R.id.player_song_artist)
        dividerLine = findViewById<View>(R.id.divider)

        likeButton = findViewById(R.id.button_like)
        dislikeButton = findViewById(R.id.button_dislike)
        likeActiveButton = findViewById(R.id.button_liked)
        dislikeActiveButton = findViewById(R.id.button_disliked)

        ltLike = findViewById(R.id.ltLike)
        ltDislike = findViewById(R.id.ltDislike)
        ltLikeDislikeClick = findViewById(R.id.ltLikeDislikeClick)
        ltLikeDislike = findViewById(R.id.ltLikeDislike)
        favouritesButton = findViewById(R.id.player_favourites_button)
        favouritesAddedButton = findViewById(R.id.player_favourites_added)
        progress = findViewById(R.id.progress)
        playButton = findViewById(R.id.play_button)
        playYtButton = findViewById(R.id.player_play_yt)
        playerImage = findViewById(R.id.player_song_image)
        gradientImage = findViewById(R.id.player_song_image_overlay)
        contentFail = findViewById(R.id.content_fail)
        publisherAdViewHolder = findViewById(R.id.publisherAdViewHolder)
        // The ad view is created in code rather than taken from the layout, and it is added to the
        // holder only after an ad loads.
        publisherAdView = PublisherAdView(this)
        publisherAdView.adUnitId = getString(R.string.banner_dpf_ad_unit_id)


        playlistRecycler = findViewById(R.id.playlist_recycler)
        val llm = LinearLayoutManager(this)
        playlistRecycler.layoutManager = llm
    }

    private fun setListeners() {
        // The progress bar stays up until the first loadStream call hides it.
        progress.visibility = View.VISIBLE
        // Nothing plays when there is no item, when its title matches R.string.text_bavi_nas, or
        // when it has no YouTube link.
        playYtButton.setOnClickListener {
            streamItem?.takeIf { it.song.toLowerCase() != getString(R.string.text_bavi_nas) }
                    ?.youtube?.let { playYoutubeVideo(YoutubeUtils.parseYoutubeId(it)) }
        }
        ltLoader.setOnRefreshListener {
            setRefreshing(ltLoader, true)
            app.loadPlaylistLiveData.reloadImmediately()
        }
        // Observed with the activity lifecycle, so updates stop when it is destroyed; a null value
        // still clears the refresh spinner.
        app.loadPlaylistLiveData.observe(this, Observer {
            if (it != null) {
                contentFail.visibility = View.GONE
                playlistRecycler.visibility = View.VISIBLE
                it.lasts?.let { playlistAdapter.setData(it) }
                // A missing current song leaves the player as it was, while the list still
                // updates.
                it.current?.let(::loadStream)
            }
            setRefreshing(ltLoader, false)
        })
    }

    /**
     * With a null stream the dialog gets the whole current item and the pending vote; otherwise it
     * gets only the four display strings. Any exception while building or showing it is printed
     * and no dialog appears.
     */
    private fun showDialog( stream: StreamItem?) {
        try {
            val newFragment = TrackDetailFragment()
            val bundle = Bundle()
            if (stream == null) {
                bundle.putSerializable("ARG_STREAMITEM", streamItem)
                bundle.putBoolean("ARG_TRACKLIKEDSHARED", buttonLiked)
            } else {
                bundle.putString("title", stream.song)
                bundle.putString("text", stream.interpret)
                bundle.putString("image", stream.thumbUrl)
                bundle.putString("url", stream.youtube)
            }

            newFragment.arguments = bundle
            newFragment.show(supportFragmentManager, "dialog")
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Sets three vote states from the like database and then the favourite buttons from the
     * favourite database. Both lookups match on song and interpret, and both run on the calling
     * thread.
     */
    private fun initLikeDislikeButtons(streamItem: StreamItem?) {
        streamItem ?: return
        val storedLike = getKoin().rootScope.get<LikeDbHelper>().getStreamItemBySongAndInterpret(streamItem.song, streamItem.interpret)
        // No stored vote: both plain buttons are shown and enabled, so the user can vote.
        if (storedLike == null) {
            likeButton.visibility = View.VISIBLE
            dislikeButton.visibility = View.VISIBLE
            likeActiveButton.visibility = View.GONE
            dislikeActiveButton.visibility = View.GONE
            likeButton.isEnabled = true
            dislikeButton.isEnabled = true
            ltDislike.isClickable = true
            ltDislike.isLongClickable = true
            ltDislike.isEnabled = true
            ltLike.isClickable = true
            ltLike.isLongClickable = true
            ltLike.isEnabled = true
            liked = -1
        } else {
            // Once a vote is stored, both layouts are disabled, so the vote cannot be changed.
            // Only the chosen button shows its active form.
            if (storedLike.liked == true) {
                likeButton.visibility = View.GONE
                likeActiveButton.visibility = View.VISIBLE
                dislikeActiveButton.visibility = View.GONE
                likeButton.isEnabled = false
                dislikeButton.visibility = View.VISIBLE
                dislikeButton.isEnabled = false
                ltLike.isEnabled = false
                ltLike.isClickable = false
                ltLike.isLongClickable = false
                ltDislike.isEnabled = false
                ltDislike.isClickable = false
                ltDislike.isLongClickable = false
                liked = 1
            } else {
                dislikeButton.visibility = View.GONE
                dislikeActiveButton.visibility = View.VISIBLE
                likeButton.visibility = View.VISIBLE
                likeButton.isEnabled = false
                likeActiveButton.visibility = View.GONE
                dislikeButton.isEnabled = false
                ltLike.isEnabled = false
                ltLike.isClickable = false
                ltLike.isLongClickable = false
                ltDislike.isEnabled = false
                ltDislike.isClickable = false
                ltDislike.isLongClickable = false
                liked = 0
            }
        }
        // A stored favourite replaces streamItem with the database row, so a later removal acts on
        // the stored entry.
        val storedFavourite = getKoin().rootScope.get<FavouriteDbHelper>().getStreamItemBySongAndInterpret(streamItem.song, streamItem.interpret)
        if (storedFavourite == null) {
            if (streamItem.song.toLowerCase() != getString(R.string.text_bavi_nas)) {
                favouritesButton.visibility = View.VISIBLE
                favouritesAddedButton.visibility = View.GONE
            } else {
                // The favourite buttons are set to INVISIBLE rather than GONE, so they keep their
                // space in the layout.
                favouritesButton.visibility = View.INVISIBLE
                favouritesAddedButton.visibility = View.INVISIBLE
            }
        } else {
            this.streamItem = storedFavourite
            favouritesButton.visibility = View.GONE
            favouritesAddedButton.visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        activeMenuItem = R.id.stream
        publisherAdView.resume()
    }

    override fun onPause() {
        super.onPause()
        publisherAdView.pause()
    }

    override fun onDestroy() {
        publisherAdView.destroy()
        super.onDestroy()
    }


    override fun onBackPressed() {
        // An open end-side drawer takes the back press first and is only closed.
        if (drawer?.isDrawerOpen(GravityCompat.END) == true) {
            drawer?.closeDrawer(GravityCompat.END)
        } else {
            if (exit) {
                val service = Intent(this, StreamService::class.java)
                stopService(service)
                finish()
            } else {
                Toast.makeText(this, R.string.back_button_pressed_message,
                        Toast.LENGTH_SHORT).show()
                exit = true
                // After 3 * 1000 ms, that is 3 seconds, the flag resets, so a later press only
                // shows the toast again.
                Handler().postDelayed({ exit = false }, 3 * 1000)
            }
        }
    }

    /**
     * Always keeps the newest item as streamItem, but redraws only on a title change. For example,
     * a reload that returns the same song leaves the image, animation and buttons untouched.
     */
    private fun loadStream(streamItem: StreamItem) {
        this.streamItem = streamItem
        if (currentStreamItem?.song != streamItem.song) {
            showCurrentSongButtons(streamItem)
            val imagePath = StreamUtils.getStreamImage(isSmartphone(), streamItem)
            playerImage.setImageURI(Uri.parse(imagePath))
            songTitle.text = streamItem.song
            songArtist.text = streamItem.interpret
            initLikeDislikeButtons(streamItem)
            playerImage.visibility = View.VISIBLE
            gradientImage.visibility = View.VISIBLE
            progress.visibility = View.GONE
            // Spins the overlay once, 360 degrees in 5000 ms, around its pivot each time a new
            // song is shown.
            val anim = RotateAnimation(0f, 360f,
                    gradientImage.pivotX, gradientImage.pivotY)
            anim.duration = 5000
            gradientImage.startAnimation(anim)
        }
        // This is updated after the comparison, so the next call compares against this song.
        currentStreamItem = streamItem
    }


    /**
     * A null item or a null title differs from the string, so the controls are shown; only a title
     * that matches R.string.text_bavi_nas after lowercasing hides them.
     */
    private fun showCurrentSongButtons(streamItem: StreamItem?) {
        if (streamItem?.song?.toLowerCase() != getString(R.string.text_bavi_nas)) {
            favouritesButton.visibility = View.VISIBLE
            playYtButton.visibility = View.VISIBLE
            ltLikeDislike.visibility = View.VISIBLE
            ltLikeDislikeClick.visibility = View.VISIBLE
        } else {
            ltLikeDislike.visibility = View.INVISIBLE
            ltLikeDislikeClick.visibility = View.INVISIBLE
            favouritesButton.visibility = View.INVISIBLE
            playYtButton.visibility = View.INVISIBLE
        }
    }

    /**
     * Records a vote for the current streamItem, using buttonLiked as it stands when the task
     * runs.
     */
    private inner class LikeTask : AsyncTask<Void, Void, Void>() {

        /**
         * Runs on the main thread before the background step. It stores the vote locally first, so
         * the buttons lock at once whatever the server replies.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            streamItem?.let {
                getKoin().rootScope.get<LikeDbHelper>().createLike(it, buttonLiked)
                initLikeDislikeButtons(it)
            }
        }

        /**
         * Sends "like" or "dislike" to the service synchronously, off the main thread.
         */
        override fun doInBackground(vararg params: Void): Void? {
            streamItem?.let {
                val service = getKoin().rootScope.get<ExpresService>()
                val call = service.likeStreamItem(it.song, it.interpret, if (buttonLiked) "like" else "dislike")
                // runCatching discards any network or HTTP failure, and the item's liked flag is
                // set whether or not the call succeeded.
                runCatching { call.execute() }
                streamItem?.liked = buttonLiked
            }
            return null
        }
    }
}
