/*
 * Declares four callbacks: progress updates, the end of progress, mode changes and animation
 * resets.
 */
package org.fenrovik.expres.interfaces

interface CircularProgressViewListener {
    fun onProgressUpdate(currentProgress: Float)
    fun onProgressUpdateEnd(currentProgress: Float)
    fun onModeChanged(isIndeterminate: Boolean)
    fun onAnimationReset()
}
