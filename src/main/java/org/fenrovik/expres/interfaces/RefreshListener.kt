/*
 * Declares a single callback, onRefresh, which takes no arguments and returns nothing.
 */
package org.fenrovik.expres.interfaces

interface RefreshListener {
    fun onRefresh()
}
