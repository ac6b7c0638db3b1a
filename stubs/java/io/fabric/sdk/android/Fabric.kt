// Stand-in for the Fabric SDK, which no registry serves here: written from App's one call,
// Fabric.with(context, kit). It only keeps the kits it is given; nothing is started or reported.
package io.fabric.sdk.android

import android.content.Context

/** Common type of the kits passed to [Fabric.with]. */
abstract class Kit

object Fabric {
    private val kits = mutableListOf<Kit>()

    @Suppress("UNUSED_PARAMETER")
    fun with(context: Context, vararg kits: Kit) {
        this.kits += kits
    }
}
