/*
 * Declares a single callback, onClose, which takes no arguments for implementers to handle.
 */
package org.fenrovik.expres.interfaces

interface CloseListener {
    fun onClose()
}
