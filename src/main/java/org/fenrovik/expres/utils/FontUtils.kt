package org.fenrovik.expres.utils

import android.content.Context
import android.graphics.Typeface

/**
 * The app's two text faces, taken from the platform's sans-serif families.
 */
object FontUtils {

    fun getRegularTypeface(context: Context): Typeface = Typeface.create("sans-serif", Typeface.NORMAL)

    fun getLightTypeface(context: Context): Typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
}
