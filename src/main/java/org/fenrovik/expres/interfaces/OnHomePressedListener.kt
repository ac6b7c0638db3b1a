/*
 * Declares two callbacks, one for a home press and one for a home long press.
 */
package org.fenrovik.expres.interfaces

interface OnHomePressedListener {
    fun onHomePressed()
    fun onHomeLongPressed()
}
