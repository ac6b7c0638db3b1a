/*
 * Binds favourite stream items to rows of a RecyclerView. onCreateViewHolder inflates the row
 * layout and wraps it in an ItemHolder, which looks up its views once. The base class calls the
 * three-argument onBindViewHolder with the item to show. That method fills the texts and
 * thumbnail, then routes taps on both the row and its detail button to the inherited
 * customItemClickListener.
 */
package org.fenrovik.expres.adapters

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import org.fenrovik.expres.R
import org.fenrovik.expres.utils.BuildUtils
import org.fenrovik.expreslib.model.StreamItem

class FavouriteListAdapter : FavouriteAdapter<FavouriteListAdapter.ItemHolder>() {
    /**
     * Holds the row's views so that binding does not search the layout again each time a row is
     * recycled.
     */
    class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        var songTextView: TextView
        var interpretTextView: TextView
        var ltRoot: View
        var imageView: ImageView
        var mImageButton: ImageButton

        init {
            ltRoot = view.findViewById(R.id.ltRoot)
            mImageButton = view.findViewById(R.id.show_detail)
            // The detail button's background is cleared only when equalOrHigher holds for
            // JELLY_BEAN but not for LOLLIPOP; on other versions the layout's background stays.
            if (BuildUtils.equalOrHigher(Build.VERSION_CODES.JELLY_BEAN) && !BuildUtils.equalOrHigher(Build.VERSION_CODES.LOLLIPOP)) {
                mImageButton.background = null
            }
            songTextView = view.findViewById(R.id.track_title)
            interpretTextView = view.findViewById(R.id.track_interpret)
            imageView = view.findViewById(R.id.track_image)
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ItemHolder {
        val view =
            LayoutInflater.from(viewGroup.context).inflate(R.layout.track_list_row, viewGroup, false)
        return ItemHolder(view)
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int, streamItem: StreamItem) {
        // Every bind makes all three views visible again, so a recycled holder shows them whatever
        // state it returns in.
        holder.songTextView.setVisibility(View.VISIBLE)
        holder.interpretTextView.setVisibility(View.VISIBLE)
        holder.imageView.setVisibility(View.VISIBLE)

        // For a null thumbUrl Picasso cancels the previous item's load and clears the image.
        Picasso.get().load(streamItem.thumbUrl).into(holder.imageView)
        holder.songTextView.setText(streamItem.song)
        holder.interpretTextView.setText(streamItem.interpret)
        // Each bind sets a new listener that captures this item, replacing the one from the row's
        // previous item; when no listener is registered, a tap does nothing.
        holder.ltRoot.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                customItemClickListener?.let { it(streamItem) }
            }
        })
        // The detail button sends the same item as a tap on the row, so both lead to one handler.
        holder.mImageButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                customItemClickListener?.let { it(streamItem) }
            }
        })
    }
}
