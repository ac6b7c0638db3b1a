/*
 * Gives each tab title the regular face as the tab is added, by reaching into the tab's view after
 * the superclass has built it.
 */
package org.fenrovik.expres.views

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import org.fenrovik.expres.utils.FontUtils

/**
 * Tabs whose titles use the regular face.
 */
class RegularTabLayout(context: Context, attrs: AttributeSet? = null) : TabLayout(context, attrs) {

    override fun addTab(tab: Tab, position: Int, setSelected: Boolean) {
        super.addTab(tab, position, setSelected)
        // Child 0 is the strip that holds one view per tab, and tab.position indexes it once super
        // has placed the tab; the casts rely on that structure.
        val tabView = (getChildAt(0) as ViewGroup).getChildAt(tab.position) as ViewGroup
        for (i in 0 until tabView.childCount) {
            (tabView.getChildAt(i) as? TextView)?.typeface = FontUtils.getRegularTypeface(context)
        }
    }
}
