/*
 * Shows favourite tracks by inflating favourite_list_row and binding each StreamItem's song,
 * interpret and thumbnail. Data arrives through the base class's setData, and each bind receives
 * the item already looked up by FavouriteAdapter. A row click goes to the base class's
 * customItemClickListener, which is read at click time, so a listener set after binding still
 * takes effect and a null listener makes the click do nothing.
 */
package org.fenrovik.expres.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import org.fenrovik.expres.R
import org.fenrovik.expreslib.model.StreamItem

class FavouriteGridAdapter : FavouriteAdapter<FavouriteGridAdapter.ItemHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        val layoutId = R.layout.favourite_list_row
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return ItemHolder(view)
    }

    /**
     * Every view in the holder is rewritten on each bind, so a recycled row keeps nothing from the
     * item it showed before.
     */
    override fun onBindViewHolder(holder: ItemHolder, position: Int, streamItem: StreamItem) {
        holder.songTextView.visibility = View.VISIBLE
        holder.interpretTextView.visibility = View.VISIBLE
        holder.imageView.visibility = View.VISIBLE
        // For a null thumbUrl Picasso cancels the previous item's load and clears the image.
        Picasso.get().load(streamItem.thumbUrl).into(holder.imageView)
        holder.songTextView.text = streamItem.song
        holder.interpretTextView.text = streamItem.interpret

        // The lambda captures this bind's streamItem, so a recycled row reports the item it
        // currently shows.
        holder.ltRoot.setOnClickListener {
            customItemClickListener?.invoke(streamItem)
        }
    }

    /**
     * The view ids are looked up once per holder and must exist in favourite_list_row, because
     * findViewById returns null for a missing id and the non-null property types then fail when
     * the holder is created.
     */
    class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ltRoot: LinearLayout = itemView.findViewById(R.id.ltRoot)
        val songTextView: TextView = itemView.findViewById(R.id.track_title)
        val interpretTextView: TextView = itemView.findViewById(R.id.track_interpret)
        val imageView: ImageView = itemView.findViewById(R.id.track_image)

    }

}
