/*
 * Compares the device's SDK level with a minimum and offers a Lollipop shortcut.
 */
package org.fenrovik.expres.utils

import android.os.Build

object BuildUtils {
    fun isLollipopOrHigher(): Boolean {
        return equalOrHigher(Build.VERSION_CODES.LOLLIPOP)
    }

    fun equalOrHigher(minVersion: Int): Boolean {
        return Build.VERSION.SDK_INT >= minVersion
    }
}
