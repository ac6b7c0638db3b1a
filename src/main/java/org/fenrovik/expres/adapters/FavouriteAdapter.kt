/*
 * Base for favourite-track adapters: the framework bind looks up the StreamItem for the position
 * and hands it to the subclass's three-argument onBindViewHolder. setData submits lists to
 * ListAdapter's diffing. customItemClickListener is nullable, and subclasses decide when to call
 * it.
 */
package org.fenrovik.expres.adapters

import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import org.fenrovik.expres.utils.SimpleDiffItemCallback
import org.fenrovik.expreslib.model.StreamItem

abstract class FavouriteAdapter<VH : RecyclerView.ViewHolder> : ListAdapter<StreamItem, VH>(SimpleDiffItemCallback()) {

    /**
     * Can be set or replaced at any time, because subclasses read it only when a click happens.
     */
    var customItemClickListener: ((StreamItem) -> Unit)? = null

    fun setData(array: List<StreamItem>) {
        submitList(array)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val streamItem = getItem(position)
        onBindViewHolder(holder, position, streamItem)
    }

    protected abstract fun onBindViewHolder(holder: VH, position: Int, streamItem: StreamItem)

}
