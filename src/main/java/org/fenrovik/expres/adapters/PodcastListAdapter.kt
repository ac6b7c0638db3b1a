/*
 * Shows a list of podcasts in a RecyclerView, where each row has a cover image picked for the
 * screen density, a title, a modified time and a click handler. New lists arrive through setData,
 * and ListAdapter diffs them against the current list with SimpleDiffItemCallback before rows are
 * rebound. Binding loads the image with Picasso, formats the date with one shared formatter and
 * passes the row's podcast to the listener given at construction.
 */
package org.fenrovik.expres.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import org.fenrovik.expres.R
import org.fenrovik.expres.utils.SimpleDiffItemCallback
import org.fenrovik.expres.utils.inflate
import org.fenrovik.expreslib.model.Podcast

class PodcastListAdapter(private val customItemClickListener: (Podcast) -> Unit)
    : ListAdapter<Podcast, PodcastListAdapter.ItemHolder>(SimpleDiffItemCallback()) {

    /**
     * Every row shares this one formatter, which prints day, month, four-digit year and 24-hour
     * time in the zone set below.
     */
    private val format = SimpleDateFormat("d. M. yyyy, HH:mm", Locale.getDefault())

    init {
        // Dates are shown in the Bratislava zone whatever the device zone is.
        TimeZone.getTimeZone("Europe/Bratislava")?.let { format.timeZone = it }
    }

    fun setData(array: List<Podcast>) = submitList(array)

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int) =
            ItemHolder(viewGroup.inflate(R.layout.podcast_list_row))

    override fun onBindViewHolder(holder: ItemHolder, position: Int) = with(getItem(position)) {

        val picasso = Picasso.get()

        // A podcast with no image map falls back to the empty-play icon.
        val creator = image?.let {

            // The size key follows density: below 120 dpi gives small, 120 to 240 gives large and
            // anything higher gives original, so a 320 dpi screen loads the original image.
            val sizedRequest: RequestCreator? =
                    when (holder.imageView.context.resources.displayMetrics.densityDpi) {
                        in Int.MIN_VALUE..119 -> picasso.load(it["small"])
                        in 120..240 -> picasso.load(it["large"])
                        else -> picasso.load(it["original"])
                    }


            sizedRequest ?: picasso.load(R.mipmap.podcast_empty_play)


        } ?: picasso.load(R.mipmap.podcast_empty_play)


        creator
                .placeholder(R.mipmap.podcast_empty_play)
                .into(holder.imageView)

        holder.titleTextView.text = title
        // A null modified time leaves the date text empty.
        holder.dateTextView.text = modified?.let { format.format(it) }

        holder.ltRoot.setBackgroundResource(R.drawable.bg_semi)

        holder.ltRoot.setOnClickListener(View.OnClickListener {
            // Here this@with is the podcast bound to this row, so a click reports that row's own
            // item.
            customItemClickListener(this@with)
        })
    }

    class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {

        var ltRoot: LinearLayout = view.findViewById(R.id.ltRoot)

        var imageView: ImageView = view.findViewById(R.id.podcast_image)
        var titleTextView: TextView = view.findViewById(R.id.podcast_title)
        var dateTextView: TextView = view.findViewById(R.id.podcast_date)
        var divider: View = itemView.findViewById(R.id.divider)

        init {
            titleTextView.visibility = View.VISIBLE
            imageView.visibility = View.VISIBLE
        }
    }
}
