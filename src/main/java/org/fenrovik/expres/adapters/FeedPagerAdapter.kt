/*
 * Supplies the two tab fragments of the feed screen: position 0 is FeedExpresFragment and position
 * 1 is FeedSutazeFragment. The tab titles and the count come from the feed_array string resource,
 * and only the visible fragment is resumed.
 */
package org.fenrovik.expres.adapters

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import org.fenrovik.expres.R
import org.fenrovik.expres.fragment.FeedExpresFragment
import org.fenrovik.expres.fragment.FeedSutazeFragment

/**
 * Adapter for tabs for feed activity.
 */
class FeedPagerAdapter(context: Context, fm: FragmentManager) :
        FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val tabTitles: Array<String> = context.resources.getStringArray(R.array.feed_array)

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> FeedExpresFragment()
            1 -> FeedSutazeFragment()
            else -> error("Bad position $position")
        }
    }

    override fun getCount(): Int {
        // The count follows feed_array, so that array must hold exactly two entries; any position
        // past 1 makes getItem throw.
        return tabTitles.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return tabTitles[position]
    }
}
