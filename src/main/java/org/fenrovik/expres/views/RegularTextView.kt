/*
 * A text view whose face is set to regular in init, which runs after the superclass has applied
 * the XML attributes, so this face replaces any typeface set there.
 */
package org.fenrovik.expres.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import org.fenrovik.expres.utils.FontUtils

/**
 * A text view in the regular face.
 */
class RegularTextView(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    init {
        typeface = FontUtils.getRegularTypeface(context)
    }
}
