/*
 * Binds feed entries and ad rows into a RecyclerView, extending FeedAdapter, which supplies the
 * item list, the view-type constants, the ad request builder, the click listener and the share and
 * web helpers used here. onCreateViewHolder picks the layout and holder by view type.
 * onBindViewHolder fills a news row in order: title, date, image, then the share and web buttons,
 * and last the dividers, whose state comes from those buttons. displayDetail and hideDetail do
 * nothing here, and a tap on a row is passed to customItemClickListener.
 */
package org.fenrovik.expres.adapters

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.luseen.autolinklibrary.AutoLinkMode
import com.luseen.autolinklibrary.AutoLinkTextView

import java.util.Locale

import org.fenrovik.expres.R
import org.fenrovik.expres.enums.FeedType
import org.fenrovik.expreslib.model.Image

import timber.log.Timber

/**
 * Feed list adapter
 */
class FeedListAdapter(context: Context, feedType: FeedType) :
    FeedAdapter<RecyclerView.ViewHolder>(context, feedType) {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // VIEW_TYPE_AD is the ad row. Any other value inflates a news row, but binding handles only
        // VIEW_TYPE_AD and VIEW_TYPE_NEWS.
        return if (viewType == VIEW_TYPE_AD) {
            val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.ad_layout, viewGroup, false)
            AdViewHolder(view, adRequestBuilder)
        } else {
            val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.feed_list_row, viewGroup, false)
            ItemHolder(view)
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            // news row
            VIEW_TYPE_NEWS -> {
                // A null entry at this position returns before any view is touched.
                val item = feeds[position] ?: return
                val holder = viewHolder as ItemHolder

                Timber.d("${feedType} - url: ${item.url}")

                if (item.title.isNullOrEmpty()) {
                    holder.titleTextView.visibility = View.GONE
                } else {
                    holder.titleTextView.visibility = View.VISIBLE
                    setTitle(holder.titleTextView, item.title)
                    item.url?.let { prepareUrlClick(holder.titleTextView, it) }
                }

                // A null date sets the text to null, which clears any time left over from the
                // holder's previous item.
                holder.timeTextView.text = item.date?.let { DATE_FORMAT.format(it) }

                // The image view is shown only when item.image is non-empty; entries in
                // item.images alone do not make it visible. Example: with image set and images
                // holding three entries, the third entry's url is loaded, or item.image if that
                // entry's url is null.
                if (item.image.isNullOrEmpty()) {
                    holder.imageView.visibility = View.GONE
                } else {
                    // prefer the last image of the list, fall back to the main image
                    val image: Image? = if (item.images != null && item.images.size > 0) {
                        item.images[item.images.size - 1]
                    } else {
                        null
                    }
                    val imageUrl = image?.url ?: item.image

                    holder.imageView.setImageURI(Uri.parse(imageUrl))
                    holder.imageView.visibility = View.VISIBLE
                }

                // Both buttons follow the url, so they are either both shown or both hidden, and
                // checkFeedBtns sees them in the same state.
                if (item.url.isNullOrEmpty()) {
                    holder.shareButton.visibility = View.GONE
                    holder.showWebButton.visibility = View.GONE
                } else {
                    initShareIntent(holder.shareButton, item.title, item.url)
                    initShowWebIntent(holder.showWebButton, item.url)
                    holder.shareButton.visibility = View.VISIBLE
                    holder.showWebButton.visibility = View.VISIBLE
                }


                // The position is read through adapterPosition when the click happens, not
                // captured at bind time, so a row that has moved since binding reports where it is
                // now.
                holder.ltRoot.setOnClickListener {
                    customItemClickListener?.onItemClick(holder.adapterPosition)
                }

                // Must run after the button visibility above is set, because it reads that
                // visibility to decide the dividers.
                checkFeedBtns(holder)
            }

            // ad row
            VIEW_TYPE_AD -> {
                val adHolder = viewHolder as AdViewHolder
                // A new ad request is built from the shared builder and loaded each time the ad
                // row is bound, including when a holder is rebound after scrolling.
                adHolder.adView.loadAd(adHolder.builder.build())
            }
        }


    }

    override fun hideDetail() {}

    override fun displayDetail(position: Int) {}

    private fun setTitle(titleTextView: AutoLinkTextView, title: String?) {
        // With no detail view, the title is set as auto-link text so URLs in it become links; with
        // a detail view, it is set as plain text. Upper-casing uses the device's default locale.
        val enabled = !hasDetail()
        if (enableTitleUpperCase) {
            if (enabled) {
                titleTextView.setAutoLinkText(title?.uppercase(Locale.getDefault()));
            } else {
                titleTextView.text = title?.uppercase(Locale.getDefault())
            }
        } else {
            if (enabled) {
                titleTextView.setAutoLinkText(title);
            } else {
                titleTextView.text = title
            }
        }
    }

    private fun checkFeedBtns(holder: ItemHolder) {
        // check if column with buttons must be visible
        if (!(holder.shareButton.visibility == View.VISIBLE || holder.showWebButton.visibility == View.VISIBLE)) {
            holder.divider1.visibility = View.GONE
            holder.divider2.visibility = View.GONE
        } else {
            holder.divider1.visibility = View.VISIBLE
            holder.divider2.visibility = View.VISIBLE
        }
    }

    class AdViewHolder(view: View, var builder: AdRequest.Builder) :
        RecyclerView.ViewHolder(view) {
        var adView: AdView = view.findViewById<AdView>(R.id.adView)

        init {
            // Shows ltDivider if the ad layout contains it; the ?. skips this when the layout has
            // no such view.
            view.findViewById<View>(R.id.ltDivider)?.visibility = View.VISIBLE
        }
    }

    class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleTextView: AutoLinkTextView = view.findViewById(R.id.feed_title)
        val timeTextView: TextView = view.findViewById(R.id.feed_time)
        val imageView: SimpleDraweeView = view.findViewById(R.id.feed_image)

        private var ltDivider: LinearLayout? = view.findViewById(R.id.ltDivider)

        val shareButton: LinearLayout = view.findViewById(R.id.layout_feed_share)
        val showWebButton: LinearLayout = view.findViewById(R.id.layout_feed_web)

        var ltRoot: LinearLayout = view.findViewById(R.id.ltRoot)

        val divider1: View = view.findViewById(R.id.divider1)
        val divider2: View = view.findViewById(R.id.divider2)

        init {
            ltDivider?.visibility = View.VISIBLE

            // URL mode is registered once per holder, so the later setAutoLinkText calls in
            // setTitle detect URLs in the title.
            titleTextView.addAutoLinkMode(AutoLinkMode.MODE_URL)
        }
    }
}
