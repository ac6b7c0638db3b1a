/*
 * A toggle button given the regular face in init, after the superclass has read its attributes, so
 * this face overrides any typeface set in XML.
 */
package org.fenrovik.expres.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ToggleButton
import org.fenrovik.expres.utils.FontUtils

/**
 * A toggle button in the regular face.
 */
class RegularToggleButton(context: Context, attrs: AttributeSet? = null) : ToggleButton(context, attrs) {
    init {
        typeface = FontUtils.getRegularTypeface(context)
    }
}
