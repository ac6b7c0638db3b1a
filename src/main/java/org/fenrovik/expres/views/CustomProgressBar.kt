package org.fenrovik.expres.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * The indeterminate spinner shown while content loads.
 */
class CustomProgressBar(context: Context, attrs: AttributeSet? = null) : ProgressBar(context, attrs) {
    init {
        isIndeterminate = true
    }
}
