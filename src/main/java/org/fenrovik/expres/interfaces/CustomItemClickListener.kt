/*
 * Declares onItemClick, a callback that receives the position of the clicked item as an Int.
 */
package org.fenrovik.expres.interfaces

interface CustomItemClickListener {
    fun onItemClick(position: Int)
}
