/*
 * Shows a dialog for one track with its cover, song and interpreter, and lets the user play its
 * video, share it, mark it as a favourite, and like or dislike it once. onActivityCreated reads
 * the track from the fragment arguments, either as a serialized StreamItem or rebuilt from plain
 * strings, and every later step uses that stored item. Favourite state is read from and written to
 * FavouriteDbHelper. The like state comes from the arguments or from LikeDbHelper and sets the
 * liked field, which decides whether the rating buttons get listeners. A rating runs LikeTask,
 * which calls the service, stores the like locally and then redraws the like layouts.
 */
package org.fenrovik.expres.fragment

import android.app.Dialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.squareup.picasso.Picasso

import org.koin.android.ext.android.inject
import org.fenrovik.expres.R
import org.fenrovik.expres.interfaces.CloseListener
import org.fenrovik.expres.utils.AnalyticsUtils
import org.fenrovik.expres.utils.YoutubeUtils
import org.fenrovik.expres.utils.playYoutubeVideo
import org.fenrovik.expres.views.RegularToggleButton
import org.fenrovik.expreslib.ExpresService
import org.fenrovik.expreslib.db.FavouriteDbHelper
import org.fenrovik.expreslib.db.LikeDbHelper
import org.fenrovik.expreslib.model.StreamItem

class TrackDetailFragment : BaseDialogFragment(), CompoundButton.OnCheckedChangeListener {
    private var streamItem: StreamItem? = null
    private var listener: CloseListener? = null
    /**
     * Set by the like or dislike tap just before LikeTask starts; LikeTask reads it to choose the
     * "like" or "dislike" request and the value it stores.
     */
    private var buttonLiked: Boolean = false
    // -1 = not rated yet, 0 = disliked, 1 = liked
    private var liked = 0

    private lateinit var imageView: ImageView
    private lateinit var title: TextView
    private lateinit var interpret: TextView
    private lateinit var likeButtonsLayout: LinearLayout
    private lateinit var ltLike: LinearLayout
    private lateinit var ltDislike: LinearLayout
    private lateinit var likeLayout: LinearLayout
    private lateinit var dislikeLayout: LinearLayout
    private lateinit var playButton: Button
    private lateinit var shareButton: Button
    private lateinit var favouriteButton: RegularToggleButton

    /**
     * Kept nullable and used with a safe call, so setup still completes when the layout has no
     * close button.
     */
    private var closeButton: ImageButton? = null

    private var canChange = true
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment,
     * which is where the favourite re-enable runnable runs.
     */
    private val handler = Handler()

    /**
     * Koin resolves these lazily, on first access.
     */
    private val likeDbHelper by inject<LikeDbHelper>()
    private val favouriteDbHelper by inject<FavouriteDbHelper>()

    private val expresService by inject<ExpresService>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the dialog framework adds the returned view itself.
        val view = inflater.inflate(R.layout.track_detail_fragment, container, false)

        // Every lateinit view is bound here, and onActivityCreated uses them all. A view read
        // before this point would throw UninitializedPropertyAccessException.
        findViews(view)

        return view
    }

    private fun findViews(view: View) {
        imageView = view.findViewById(R.id.track_detail_image)
        title = view.findViewById(R.id.track_detail_title)
        interpret = view.findViewById(R.id.track_detail_interpret)
        ltLike = view.findViewById(R.id.ltLike)
        ltDislike = view.findViewById(R.id.ltDislike)
        likeButtonsLayout = view.findViewById(R.id.like_buttons_layout)
        likeLayout = view.findViewById(R.id.like_layout)
        dislikeLayout = view.findViewById(R.id.dislike_layout)
        playButton = view.findViewById(R.id.button_play_video)
        shareButton = view.findViewById(R.id.button_share)
        favouriteButton = view.findViewById(R.id.button_favourite)
        closeButton = view.findViewById(R.id.button_dialog_close)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Without a serialized item, the track is rebuilt from the "title", "text", "image" and
        // "url" arguments. The title and text are required, and the !! throws when either is
        // missing, while the image and url may be null.
        streamItem = arguments?.getSerializable(STREAMITEM) as StreamItem? ?: StreamItem(
            song = arguments?.getString("title")!!,
            interpret = arguments?.getString("text")!!,
            thumbUrl = arguments?.getString("image"),
            youtube = arguments?.getString("url")
        )

        // Picasso loads the cover asynchronously; with no thumbnail URL the image view is removed
        // from the layout.
        streamItem?.thumbUrl?.let {
            imageView.visibility = View.VISIBLE
            Picasso.get().load(it).into(imageView)
        } ?: run {
            imageView.visibility = View.GONE
        }
        title.text = streamItem?.song
        interpret.text = streamItem?.interpret

        // The play listener is set only when a video URL exists. With RELOADVIDEOONLY set to true,
        // a tap just closes the dialog instead of starting the video.
        if (streamItem?.youtube != null) {
            playButton.setOnClickListener {
                if (arguments!!.getBoolean(RELOADVIDEOONLY)) {
                    dismiss()
                } else {
                    val youtubeId = YoutubeUtils.parseYoutubeId(streamItem!!.youtube)
                    activity?.let { activity ->
                        activity.playYoutubeVideo(youtubeId)
                    }
                }
            }
        }

        // The subject and title are "song - interpreter", and the shared text is the video URL,
        // which may be null.
        shareButton.setOnClickListener {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(
                Intent.EXTRA_SUBJECT,
                streamItem!!.song + " - " + streamItem!!.interpret
            )
            shareIntent.putExtra(
                Intent.EXTRA_TITLE,
                streamItem!!.song + " - " + streamItem!!.interpret
            )
            shareIntent.putExtra(Intent.EXTRA_TEXT, streamItem!!.youtube)
            startActivity(Intent.createChooser(shareIntent, activity!!.resources.getString(R.string.share_title)))
        }

        // This runs before the listener is attached at the next step, so setting isChecked here
        // does not reach onCheckedChanged or write to the database again.
        if (favouritesContain(streamItem!!)) {
            favouriteButton.isChecked = true
            favouriteButton.setTextColor(resources.getColorStateList(R.color.btn_text_grey))
            favouriteButton.setBackgroundResource(R.drawable.button_grey)
        }

        favouriteButton.setOnCheckedChangeListener(this)

        // The presence of the key, not its value, picks the source. When the key is present, the
        // caller's boolean is used and the like database is not read.
        if (arguments!!.containsKey(TRACKLIKEDSHARED)) {
            val alreadyLiked = arguments!!.getBoolean(TRACKLIKEDSHARED, false)

            initLikeLayouts(alreadyLiked)
        } else {
            initLikeDislikeLayouts(streamItem!!)
        }

        // Listeners are attached only for an unrated track (liked is -1). For a track already
        // rated, the rating buttons stay hidden and inert.
        if (liked != 1 && liked != 0) {
            ltLike.setOnClickListener {
                buttonLiked = true
                LikeTask().execute()
            }

            ltDislike.setOnClickListener {
                buttonLiked = false
                LikeTask().execute()
            }
        }

        closeButton?.setOnClickListener {
            dismiss()
        }
    }

    /**
     * Exactly one of the three layouts ends up visible. For example, a stored item with liked
     * false shows the dislike layout and sets liked to 0. A liked value of null also falls into
     * the dislike branch.
     */
    private fun initLikeDislikeLayouts(streamItem: StreamItem) {
        val dbLikeItem = likeDbHelper.getStreamItemBySongAndInterpret(streamItem.song, streamItem.interpret)

        if (dbLikeItem == null) {
            likeButtonsLayout.visibility = View.VISIBLE
            likeLayout.visibility = View.GONE
            dislikeLayout.visibility = View.GONE
            liked = -1
        } else if (dbLikeItem.liked == true) {
            likeButtonsLayout.visibility = View.GONE
            likeLayout.visibility = View.VISIBLE
            dislikeLayout.visibility = View.GONE
            liked = 1
        } else {
            likeButtonsLayout.visibility = View.GONE
            likeLayout.visibility = View.GONE
            dislikeLayout.visibility = View.VISIBLE
            liked = 0
        }
    }

    /**
     * Mirrors the stored-like branches of initLikeDislikeLayouts using the caller's boolean, so
     * the rating buttons are never shown on this path.
     */
    private fun initLikeLayouts(alreadyLiked: Boolean) {
        if (alreadyLiked) {
            likeButtonsLayout.visibility = View.GONE
            likeLayout.visibility = View.VISIBLE
            dislikeLayout.visibility = View.GONE
            liked = 1
        } else {
            likeButtonsLayout.visibility = View.GONE
            likeLayout.visibility = View.GONE
            dislikeLayout.visibility = View.VISIBLE
            liked = 0
        }
    }

    /**
     * onStop also runs when the host activity stops without a dismiss, so onClose can fire more
     * than once.
     */
    override fun onStop() {
        super.onStop()
        if (listener != null)
            listener!!.onClose()
    }

    /**
     * Matches on song and interpreter. When a match is found, it also copies the stored id onto
     * the given item before returning true.
     */
    private fun favouritesContain(streamItem: StreamItem): Boolean {
        val item = favouriteDbHelper.getStreamItemBySongAndInterpret(streamItem.song, streamItem.interpret)

        if (item != null) streamItem.id = item.id

        return item != null
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // While canChange is false, and the listener is detached for 100 ms, the button takes no
        // taps, so a second toggle in that window cannot change it without the database.
        if (canChange) {
            canChange = false

            // Ignore further toggles for a short while to debounce rapid clicks
            favouriteButton.setOnCheckedChangeListener(null)
            favouriteButton.isClickable = false
            handler.postDelayed({
                canChange = true
                favouriteButton.isClickable = true
                favouriteButton.setOnCheckedChangeListener(this@TrackDetailFragment)
            }, 100)

            // The database is checked again before inserting, so no second favourite row is
            // created for the same song and interpreter, and the analytics event is logged only
            // for a new favourite.
            if (isChecked) {
                if (!favouritesContain(streamItem!!)) {
                    AnalyticsUtils.logPridatDoOblubenych(requireContext(), streamItem!!)

                    favouriteDbHelper.createFavourite(streamItem)

                    favouriteButton.setTextColor(resources.getColorStateList(R.color.btn_text_grey))
                    favouriteButton.setBackgroundResource(R.drawable.button_grey)
                }
            } else {
                // Unchecking deletes the item and restores the orange styling.
                favouriteDbHelper.deleteStreamItem(streamItem!!)

                favouriteButton.setTextColor(resources.getColorStateList(R.color.btn_text))
                favouriteButton.setBackgroundResource(R.drawable.button_orange)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // A window feature must be requested before content is set, which is why this happens
        // while the dialog is being created.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    /**
     * Only the last listener registered is kept. A fragment instance recreated by the system
     * starts with no listener.
     */
    fun setCloseListener(closeListener: CloseListener) {
        listener = closeListener
    }

    /**
     * The inner class reads the fragment's streamItem and buttonLiked at the time it runs.
     */
    private inner class LikeTask : AsyncTask<Unit, Unit, Unit>() {
        override fun doInBackground(vararg params: Unit?) {
            val likeCall = expresService.likeStreamItem(streamItem!!.song, streamItem!!.interpret, if (buttonLiked) "like" else "dislike")
            // runCatching swallows any failure of the network call, so the like is still stored
            // locally and the layouts still update.
            runCatching { likeCall.execute() }
            likeDbHelper.createLike(streamItem, buttonLiked)

            // Updates the in-memory item so it matches what was just stored.
            streamItem!!.liked = buttonLiked
        }

        /**
         * Runs on the main thread. createLike has already run, so the lookup finds the new rating
         * and hides the rating buttons.
         */
        override fun onPostExecute(result: Unit?) {
            initLikeDislikeLayouts(streamItem!!)
        }
    }

    /**
     * Argument keys that callers put into the fragment's arguments bundle.
     */
    companion object {
        const val RELOADVIDEOONLY = "ARG_RELOADVIDEOONLY"
        const val TRACKLIKEDSHARED = "ARG_TRACKLIKEDSHARED"
        const val STREAMITEM = "ARG_STREAMITEM"
    }
}
