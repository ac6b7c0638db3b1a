/*
 * Base adapter for news feed lists. Rows come from a list of News in which a null entry marks an
 * ad slot, and the row type is chosen from that. setData either replaces the rows or appends to
 * them, sending the matching change notice. The FeedType given at construction decides whether
 * titles are upper-cased, whether items have a detail view, and where taps on links and hashtags
 * in a title lead; subclasses implement binding and the detail display.
 */
package org.fenrovik.expres.adapters

import android.content.Context
import android.content.Intent
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdRequest
import com.luseen.autolinklibrary.AutoLinkMode
import com.luseen.autolinklibrary.AutoLinkOnClickListener
import com.luseen.autolinklibrary.AutoLinkTextView

import java.text.SimpleDateFormat
import java.util.Locale

import org.fenrovik.expres.R
import org.fenrovik.expres.enums.FeedType
import org.fenrovik.expres.interfaces.CustomItemClickListener
import org.fenrovik.expres.utils.openUrlInBrowser
import org.fenrovik.expreslib.model.News

import timber.log.Timber

abstract class FeedAdapter<T : RecyclerView.ViewHolder>(
    val context: Context,
    val feedType: FeedType
) : RecyclerView.Adapter<T>() {
    /**
     * This is true only for FEED_EXPRES and FEED_SUTAZE. The when below lists every FeedType, so
     * adding a new type will not compile until a case is added for it.
     */
    protected val enableTitleUpperCase: Boolean
    var customItemClickListener: CustomItemClickListener? = null
    /**
     * A null element is an ad slot rather than a missing item.
     */
    protected val feeds: MutableList<News?>
    protected val adRequestBuilder: AdRequest.Builder

    init {
        this.adRequestBuilder = AdRequest.Builder()
        this.feeds = ArrayList()
        this.enableTitleUpperCase = when (feedType) {
            FeedType.FEED_EXPRES -> true
            FeedType.FEED_SUTAZE -> true
            FeedType.FEED_FACEBOOK -> false
            FeedType.FEED_TWITTER -> false
            FeedType.FEED_INSTAGRAM -> false
            FeedType.FEED_YOUTUBE -> false
        }
    }

    override fun getItemCount(): Int {
        return feeds.size
    }

    override fun getItemViewType(position: Int): Int {
        // For example, the rows [news, null, news] give the types 1, 0, 1.
        return if (feeds[position] != null) VIEW_TYPE_NEWS else VIEW_TYPE_AD
    }

    fun resetData() {
        feeds.clear()
        notifyDataSetChanged()
    }

    /**
     * When appending, the new rows start at the old size. For example, 10 existing rows plus 5 new
     * ones notifies positions 10 to 14. Replacing the rows redraws them all.
     */
    fun setData(array: List<News?>, append: Boolean) {
        // The old size is read before any clearing; it is used only when appending.
        val lastIndex = feeds.size
        if (!append) {
            feeds.clear()
        }
        feeds.addAll(array)
        if (append) notifyItemRangeInserted(lastIndex, array.size) else notifyDataSetChanged()
    }

    fun setOnItemClickListener(customItemClickListener: CustomItemClickListener) {
        this.customItemClickListener = customItemClickListener
    }

    /**
     * Returns null for an ad slot and throws for a position outside the list.
     */
    operator fun get(position: Int): News? {
        return feeds[position]
    }

    abstract fun displayDetail(position: Int)

    abstract fun hideDetail()

    private fun displayInstagram(tag: String?) {
        if (tag != null && !tag.isEmpty()) {
            // Trimming drops leading and trailing characters up to the space, including control
            // characters. The first '#' is then removed wherever it appears, so " #summer "
            // becomes the tag path "summer". A null or empty tag opens nothing, and failures are
            // only logged.
            var trimmedTag = tag.trim { it <= ' ' }
            try {
                trimmedTag = trimmedTag.replaceFirst("#".toRegex(), "")
                val url = "https://www.instagram.com/explore/tags/$trimmedTag/"
                context.openUrlInBrowser(url)
            } catch (e: Exception) {
                Timber.w(e)
            }

        }
    }

    private fun displayTwitter(queryCode: String?) {
        if (queryCode != null && !queryCode.isEmpty()) {
            var trimmedQuery = queryCode.trim { it <= ' ' }
            try {
                // Only a leading '#' is encoded, because a bare '#' in a URL would start the
                // fragment and drop the query. For example, "#expres" becomes
                // "search?q=%23expres".
                if (trimmedQuery.startsWith("#")) {
                    trimmedQuery = trimmedQuery.replaceFirst("#".toRegex(), "%23") // escaped #
                }
                val url = "https://mobile.twitter.com/search?q=$trimmedQuery"
                context.openUrlInBrowser(url)
            } catch (e: Exception) {
                Timber.w(e)
            }

        }
    }

    internal fun initShareIntent(shareButton: View, text: String?, link: String) {

        shareButton.setOnClickListener {
            val i = Intent(Intent.ACTION_SEND)
            i.type = "text/plain"
            i.putExtra(Intent.EXTRA_SUBJECT, "Novinky - Rádio Expres")
            i.putExtra(Intent.EXTRA_TITLE, "Novinky - Rádio Expres")
            // Without text only the link is shared; otherwise the text and the link are joined by
            // a line break.
            val shareText: String = if (text == null) "$link" else "$text \n $link"
            i.putExtra(Intent.EXTRA_TEXT, shareText)
            context.startActivity(
                Intent.createChooser(i, context.getString(R.string.share_through))
            )
        }
    }

    internal fun initShowWebIntent(showWebButton: View, url: String) {
        showWebButton.setOnClickListener { context.openUrlInBrowser(url) }
    }

    /**
     * Only Expres, Sutaze and YouTube items open a detail view; the enum constants are compared by
     * identity.
     */
    internal fun hasDetail(): Boolean {
        return feedType === FeedType.FEED_EXPRES
                || feedType === FeedType.FEED_SUTAZE
                || feedType === FeedType.FEED_YOUTUBE
    }

    /**
     * Listeners are set only for feeds without a detail view. URL and plain-text taps open the
     * item's own urlData rather than the matched text. Hashtag taps search Twitter or Instagram
     * for those feeds and open urlData for the others, and any other mode does nothing.
     */
    internal fun prepareUrlClick(titleTextView: AutoLinkTextView, urlData: String) {
        if (!hasDetail()) {
            titleTextView.setAutoLinkOnClickListener(object : AutoLinkOnClickListener {
                override fun onAutoLinkTextClick(autoLinkMode: AutoLinkMode?, matchedText: String?) {
                    when (autoLinkMode) {
                        AutoLinkMode.MODE_URL -> context.openUrlInBrowser(urlData)
                        AutoLinkMode.MODE_HASHTAG -> {
                            when (feedType) {
                                FeedType.FEED_TWITTER -> displayTwitter(matchedText)
                                FeedType.FEED_INSTAGRAM -> displayInstagram(matchedText)
                                else -> context.openUrlInBrowser(urlData)
                            }
                        }
                        AutoLinkMode.MODE_NORMAL -> context.openUrlInBrowser(urlData)
                        else -> {}
                    }
                }
            })
        }
    }

    companion object {
        const val VIEW_TYPE_NEWS = 1
        const val VIEW_TYPE_AD = 0

        /**
         * A single formatter is shared by all adapters. Its locale is fixed once, when the
         * companion is first loaded.
         */
        val DATE_FORMAT = SimpleDateFormat("d. M. yyyy", Locale.getDefault())
    }
}
