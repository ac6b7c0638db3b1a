/*
 * Drives the navigation drawer list. Each constant of AdapterItem is one row in declaration order,
 * carrying its title, an optional icon and an id, and it opens its own destination through
 * startActivity. A row tap only passes its constant to onItemSelectedListener, so the caller
 * decides whether to call startActivity. setSelectedId stores the current id and rebinds all rows,
 * and binding highlights the row whose customId equals it.
 */
package org.fenrovik.expres.adapters

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup

import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import org.fenrovik.expres.R
import org.fenrovik.expres.activities.ExpresActivity
import org.fenrovik.expres.activities.FavouriteActivity
import org.fenrovik.expres.activities.FeedActivity
import org.fenrovik.expres.activities.PodcastActivity
import org.fenrovik.expres.activities.SettingAboutActivity
import org.fenrovik.expres.activities.SettingsActivity
import org.fenrovik.expres.utils.FontUtils
import org.fenrovik.expres.utils.inflate
import org.fenrovik.expres.utils.openUrlInBrowser
import org.fenrovik.expres.utils.startApplication

/**
 * Drawer menu item list adapter
 */
class MenuAdapter(val onItemSelectedListener: (AdapterItem) -> Unit) :
        RecyclerView.Adapter<MenuViewHolder>() {

    /**
     * An imageResId of 0 means no icon. customId is both the key compared with selectedId for
     * highlighting and the value sent as the activeMenu extra to the in-app screens.
     */
    enum class AdapterItem(@StringRes val titleResId: Int, @DrawableRes val imageResId: Int, @IdRes val customId: Int) {
        //@formatter:off
        STREAM(R.string.on_air, 0, R.id.stream) {
            override fun startActivity(context: Context) {
                val openStream = Intent(context, ExpresActivity::class.java)
                openStream.putExtra("activeMenu", customId)
                // Clearing the task and starting a new one leaves the stream screen as the only
                // activity, so Back from it does not return to earlier screens. The clear flag
                // takes effect only together with the new-task flag.
                openStream.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                openStream.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(openStream)
            }
        },
        FAVOURITE(R.string.favourite_title, 0, R.id.favourite) {
            override fun startActivity(context: Context) {
                val openFavourite = Intent(context, FavouriteActivity::class.java)
                openFavourite.putExtra("activeMenu", customId)
                context.startActivity(openFavourite)
            }
        },
        FEED(R.string.news_feed, 0, R.id.feed) {
            override fun startActivity(context: Context) {
                val openFeed = Intent(context, FeedActivity::class.java)
                openFeed.putExtra("activeMenu", customId)
                // FEED and SUTAZE open the same activity and differ only in feedSutazeTab, 0 or 1,
                // the same numbers as the tab positions in FeedPagerAdapter.
                openFeed.putExtra("feedSutazeTab", 0)
                context.startActivity(openFeed)
            }
        },
        SUTAZE(R.string.sutaze, 0, R.id.sutaze) {
            override fun startActivity(context: Context) {
                val openFeed = Intent(context, FeedActivity::class.java)
                openFeed.putExtra("activeMenu", customId)
                openFeed.putExtra("feedSutazeTab", 1)
                context.startActivity(openFeed)
            }
        },
        PODCAST(R.string.podcast_title, 0, R.id.podcast) {
            override fun startActivity(context: Context) {
                val openPodcast = Intent(context, PodcastActivity::class.java)
                openPodcast.putExtra("activeMenu", customId)
                context.startActivity(openPodcast)
            }
        },
        SETTINGS(R.string.settings, 0, R.id.settings) {
            override fun startActivity(context: Context) {
                val openSettings = Intent(context, SettingsActivity::class.java)
                openSettings.putExtra("activeMenu", customId)
                context.startActivity(openSettings)
            }
        },
        ABOUT(R.string.about_app, 0, R.id.about) {
            override fun startActivity(context: Context) {
                val openSetAbout = Intent(context, SettingAboutActivity::class.java)
                openSetAbout.putExtra("activeMenu", customId)
                context.startActivity(openSetAbout)
            }
        },
        /**
         * HOT_HITS and TRAFFIC_INFO leave the app instead: one opens a web page in the browser and
         * the other starts another application by package name. Neither passes activeMenu, and
         * they are the only rows with an icon.
         */
        HOT_HITS(R.string.hot_hits_title, R.drawable.ic_web_grey, R.id.hot_hits) {
            override fun startActivity(context: Context) {
                context.openUrlInBrowser(HOT_HITS_URL)
            }
        },
        TRAFFIC_INFO(R.string.traffic_info, R.drawable.ic_web_grey, R.id.traffic_info) {
            override fun startActivity(context: Context) {
                context.startApplication("com.analyticadesign.eds")
            }
        };
        //@formatter:on

        companion object {
            fun getItemByPosition(position: Int): AdapterItem {
                // Position maps directly to ordinal, so list order is declaration order. A
                // position outside 0..8 throws ArrayIndexOutOfBoundsException.
                return AdapterItem.values()[position]
            }
        }

        /**
         * Each constant supplies its own destination.
         */
        abstract fun startActivity(context: Context)

    }

    companion object {
        private const val HOT_HITS_URL = "https://www.radio.example/chart/horuce-hity/"
    }

    /**
     * Android resource ids are never 0, so no row is highlighted until setSelectedId is called.
     */
    private var selectedId: Int = 0;

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder {
        return MenuViewHolder(parent.inflate(R.layout.item_menu))
    }

    /**
     * Nine rows, one per constant.
     */
    override fun getItemCount() = AdapterItem.values().size

    override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
        val item = AdapterItem.getItemByPosition(position)

        val itemView = holder.itemView
        val context = itemView.context

        // Only positive drawable ids are shown, so the 0 given to the in-app items hides the icon.
        // The icon is set back to GONE because the holder may be recycled from a row that had one.
        if (item.imageResId > 0) {
            holder.imgIcon.setImageResource(item.imageResId)
            holder.imgIcon.visibility = View.VISIBLE
        } else {
            holder.imgIcon.visibility = View.GONE
        }
        holder.txtName.setText(item.titleResId)

        // highlight if actual selected menu
        if (item.customId == selectedId) {
            // select menu
            holder.ltCnt.setBackgroundResource(R.drawable.drawer_item_bg_selected)
            // Both branches set background, colour and typeface, so a recycled holder never keeps
            // the selected look of a different row.
            holder.txtName.setTextColor(ContextCompat.getColor(context, android.R.color.white))
            holder.txtName.typeface = FontUtils.getRegularTypeface(context)
        } else {
            // not selected menu
            holder.ltCnt.setBackgroundResource(R.drawable.drawer_item_bg)
            holder.txtName.setTextColor(ContextCompat.getColor(context, android.R.color.black))
            holder.txtName.typeface = FontUtils.getLightTypeface(context)
        }

        // set listener
        holder.itemView.setOnClickListener { onItemSelectedListener(item) }
    }

    fun setSelectedId(itemId: Int) {
        selectedId = itemId
        // Every row is rebound because the positions of the old and the new selected rows are not
        // tracked; binding then compares each customId with the new value.
        notifyDataSetChanged()
    }

}
