/*
 * Declares a single callback, onFavouriteClicked, which takes no arguments and returns nothing.
 */
package org.fenrovik.expres.interfaces

interface OnFavouriteClickedListener {
    fun onFavouriteClicked()
}
