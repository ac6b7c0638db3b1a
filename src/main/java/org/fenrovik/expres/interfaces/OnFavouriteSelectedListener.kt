/*
 * Declares onFavouriteSelected, a callback that receives the chosen StreamItem.
 */
package org.fenrovik.expres.interfaces

import org.fenrovik.expreslib.model.StreamItem

interface OnFavouriteSelectedListener {
    fun onFavouriteSelected(streamItem : StreamItem)
}
