/*
 * Fills a track list from StreamItem data and, in smartphone mode, puts an ad banner at position
 * 0. setData inserts a null placeholder at index 0, so item positions line up with getItemViewType
 * and the banner row never reads an item. The banner holder creates its PublisherAdView once, and
 * each bind picks a size, loads a fresh ad and shows the container only after the ad arrives.
 * Tapping a track row or its detail button passes the StreamItem to onItemClick.
 */
package org.fenrovik.expres.adapters

import android.net.Uri
import android.os.Build.VERSION_CODES
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.doubleclick.PublisherAdView

import org.fenrovik.expres.R
import org.fenrovik.expres.utils.BuildUtils
import org.fenrovik.expres.utils.SimpleDiffItemCallback
import org.fenrovik.expreslib.model.StreamItem

class ExpresStreamAdapter(
        private val smartphone: Boolean,
        private val adRequest: PublisherAdRequest,
        val onItemClick: (StreamItem) -> Unit) : ListAdapter<StreamItem, RecyclerView.ViewHolder>(SimpleDiffItemCallback()) {

    override fun getItemViewType(position: Int): Int {
        // Only smartphone mode reserves position 0 for the banner; otherwise position 0 is an
        // ordinary track.
        return if (smartphone && position == 0) {
            BANNER_VIEW_TYPE
        } else {
            STREAM_ITEM_VIEW_TYPE
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val layoutInflater = LayoutInflater.from(viewGroup.context)

        val viewHolder: RecyclerView.ViewHolder
        if (viewType == BANNER_VIEW_TYPE) {
            val view = layoutInflater.inflate(R.layout.banner_holder, viewGroup, false)
            viewHolder = BannerHolder(view)
        } else {
            val view = layoutInflater.inflate(R.layout.track_list_row, viewGroup, false)
            viewHolder = StreamItemHolder(view)
        }
        return viewHolder
    }

    // Replaces the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (getItemViewType(position) == BANNER_VIEW_TYPE) {
            val bannerHolder = holder as BannerHolder

            // The container stays hidden until onAdLoaded, so a rebound banner or a failed load
            // takes up no space in the list.
            bannerHolder.publisherAdViewHolder.visibility = View.GONE
            if (smartphone) {
                bannerHolder.publisherAdView.setAdSizes(AdSize.LARGE_BANNER)
            } else {
                val width = bannerHolder.publisherAdViewHolder.measuredWidth
                if (469 <= width && 727 >= width) {
                    bannerHolder.publisherAdView.setAdSizes(AdSize.FULL_BANNER)
                } else if (width >= 728) {
                    bannerHolder.publisherAdView.setAdSizes(AdSize.LEADERBOARD)
                } else {
                    bannerHolder.publisherAdView.setAdSizes(AdSize.LARGE_BANNER)
                }
            }

            // Each bind replaces the listener and so drops the callbacks from any earlier load.
            bannerHolder.publisherAdView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    // The ad view may already be a child of this container from an earlier bind,
                    // and addView throws for a view that still has a parent, so the container is
                    // cleared first.
                    bannerHolder.publisherAdViewHolder.removeAllViews()
                    bannerHolder.publisherAdViewHolder.addView(bannerHolder.publisherAdView)
                    bannerHolder.publisherAdViewHolder.visibility = View.VISIBLE
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    bannerHolder.publisherAdViewHolder.visibility = View.GONE
                }
            }
            // A new request goes out on every bind of position 0, so scrolling the banner back
            // into view loads another ad.
            bannerHolder.publisherAdView.loadAd(adRequest)

        } else {
            val streamItemHolder = holder as StreamItemHolder
            val streamItem = getItem(position)
            // In smartphone mode, track k of the submitted list sits at position k+1, and getItem
            // here returns that track.
            streamItem?.let {
                streamItemHolder.interpretTextView.text = streamItem.interpret
                streamItemHolder.titleTextView.text = streamItem.song
                streamItemHolder.trackImageView.setImageURI(Uri.parse(streamItem.thumbMedium))

                // The row and the detail button send the same item to the same callback.
                streamItemHolder.ltRoot.setOnClickListener {
                    onItemClick(streamItem)
                }

                streamItemHolder.mImageButton.setOnClickListener {
                    onItemClick(streamItem)
                }
            }
        }
    }

    /**
     * Example: three tracks in smartphone mode become four entries, [null, t0, t1, t2], and t2
     * binds at position 3.
     */
    fun setData(streamItems: List<StreamItem>) {
        if (smartphone) {
            // the first position is reserved for the banner
            val streamItemList = streamItems.toMutableList<StreamItem?>()
            streamItemList.add(0, null)
            // The cast lets the null placeholder through under a non-null element type, so code
            // that reads getItem(0) in smartphone mode gets a null.
            @Suppress("UNCHECKED_CAST")
            submitList(streamItemList as List<StreamItem>)
        } else {
            submitList(streamItems)
        }
    }

    class StreamItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ltRoot: View = view.findViewById(R.id.ltRoot)

        val mImageButton: ImageButton = view.findViewById(R.id.show_detail)

        /**
         * This block runs after mImageButton is assigned because properties initialise in
         * declaration order, so moving it above that line would touch an unassigned field. When
         * BuildUtils reports at least JELLY_BEAN but not LOLLIPOP, the button's background is
         * removed.
         */
        init {
            if (BuildUtils.equalOrHigher(VERSION_CODES.JELLY_BEAN) && !BuildUtils.equalOrHigher(VERSION_CODES.LOLLIPOP)) {
                mImageButton.background = null
            }
        }

        val trackImageView: SimpleDraweeView = view.findViewById(R.id.track_image)
        val interpretTextView: TextView = view.findViewById(R.id.track_interpret)
        val titleTextView: TextView = view.findViewById(R.id.track_title)
    }

    class BannerHolder(view: View) : RecyclerView.ViewHolder(view) {

        val publisherAdView: PublisherAdView
        val publisherAdViewHolder: ViewGroup

        /**
         * The ad view is created here but only joins the view tree in onAdLoaded. The
         * banner_holder root must be a ViewGroup, or the cast throws when the holder is created.
         */
        init {
            val context = view.context
            publisherAdView = PublisherAdView(context)
            publisherAdView.adUnitId = context.getString(R.string.banner_dpf_ad_unit_id)
            publisherAdViewHolder = view as ViewGroup
        }
    }

    companion object {

        /**
         * Returned by getItemViewType and used in onCreateViewHolder to choose between
         * banner_holder and track_list_row.
         */
        private const val BANNER_VIEW_TYPE = 0
        private const val STREAM_ITEM_VIEW_TYPE = 1
    }
}
