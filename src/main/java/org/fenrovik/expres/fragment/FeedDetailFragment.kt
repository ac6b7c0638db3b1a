/*
 * Builds the feed detail view from the fragment's arguments. It inflates the layout, copies the
 * title and date into their text views, renders the text as HTML, and passes the image address to
 * the Fresco view only when one is given.
 */
package org.fenrovik.expres.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import com.facebook.drawee.view.SimpleDraweeView
import org.fenrovik.expres.R
import org.fenrovik.expreslib.Config

/**
 * Shows the title, text (HTML), date and image that FeedDetailActivity hands over in its arguments.
 */
class FeedDetailFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.feed_detail_fragment, container, false)
        // requireArguments throws IllegalStateException when the fragment was created without a
        // bundle, so the activity must set the arguments before it adds the fragment.
        val args = requireArguments()
        root.findViewById<TextView>(R.id.feed_detail_title).text = args.getString(Config.INTENT_EXTRA_TITLE)
        // A missing text becomes an empty string, so fromHtml always gets a string; legacy mode
        // puts blank lines around block elements such as <p>.
        root.findViewById<TextView>(R.id.feed_detail_text).text =
            HtmlCompat.fromHtml(args.getString(Config.INTENT_EXTRA_TEXT).orEmpty(), HtmlCompat.FROM_HTML_MODE_LEGACY)
        root.findViewById<TextView>(R.id.feed_detail_date).text = args.getString(Config.INTENT_EXTRA_DATE)
        // Without an image argument, the drawee view keeps whatever the layout gave it.
        args.getString(Config.INTENT_EXTRA_IMAGE)?.let { root.findViewById<SimpleDraweeView>(R.id.feed_detail_image).setImageURI(it) }
        return root
    }
}
