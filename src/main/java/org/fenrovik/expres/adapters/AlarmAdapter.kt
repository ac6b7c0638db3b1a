/*
 * Shows alarms in a RecyclerView, one row per alarm with its title and a download-state icon, and
 * passes the tapped alarm to the listener given to the constructor. New lists go through
 * ListAdapter, which uses SimpleDiffItemCallback to work out row changes. The icon depends both on
 * the storage read permission and on the alarm's download state.
 */
package org.fenrovik.expres.adapters

import android.Manifest
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import org.fenrovik.expres.R
import org.fenrovik.expres.utils.isDownloaded
import org.fenrovik.expres.utils.SimpleDiffItemCallback
import org.fenrovik.expreslib.model.Alarm

import permissions.dispatcher.PermissionUtils

class AlarmAdapter(private val alarmClickListener: (Alarm) -> Unit) : ListAdapter<Alarm, AlarmAdapter.ItemHolder>(SimpleDiffItemCallback()) {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ItemHolder {
        val layoutId = R.layout.alarm_list_row
        val view = LayoutInflater.from(viewGroup.context).inflate(layoutId, viewGroup, false)
        return ItemHolder(view)
    }

    /**
     * Rows are recycled, so every field set here (title, icon, click listener) is written again on
     * each bind to keep the previous alarm's values from showing.
     */
    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        val alarm = getItem(position)
        val context = holder.itemView.context

        holder.titleTextView.visibility = View.VISIBLE
        alarm?.let {
            holder.titleTextView.text = it.title
        }
        // The drawable is resolved through the row's own context, so it follows that view's theme
        // and resources.
        holder.icon.setImageDrawable(ContextCompat.getDrawable(context, getAlarmDownloadIcon(context, alarm)))

        holder.ltRoot.setOnClickListener {
            alarmClickListener(alarm)
        }
    }

    @DrawableRes
    private fun getAlarmDownloadIcon(context: Context, alarm: Alarm): Int {
        // Without READ_EXTERNAL_STORAGE the row always shows the plain download icon and
        // isDownloaded is never called, so the done icon needs both the permission and a
        // downloaded alarm.
        if (!PermissionUtils.hasSelfPermissions(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return R.mipmap.ic_download
        }
        return if (alarm.isDownloaded()) R.mipmap.ic_download_done else R.mipmap.ic_download
    }

    class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ltRoot: LinearLayout = view.findViewById(R.id.ltRoot)
        val icon: ImageView = view.findViewById(R.id.alarm_download_icon)
        val titleTextView: TextView = view.findViewById(R.id.alarm_title)
    }

}
