/*
 * Declares one callback, displayDetail, which takes no arguments and returns nothing.
 */
package org.fenrovik.expres.interfaces

interface AlarmDetailListener {
    fun displayDetail()
}
