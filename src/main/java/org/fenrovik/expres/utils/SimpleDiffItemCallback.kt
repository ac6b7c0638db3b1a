/*
 * Lets DiffUtil match items by equals and treat every matched pair as unchanged.
 */
package org.fenrovik.expres.utils

import androidx.recyclerview.widget.DiffUtil

class SimpleDiffItemCallback<T : Any> : DiffUtil.ItemCallback<T>() {
    override fun areItemsTheSame(oldItem: T, newItem: T) = oldItem == newItem
    override fun areContentsTheSame(oldItem: T, newItem: T) = true
}
