/*
 * Supplies a two-tab pager of FavouriteNewestFragment pages, titled from a string array resource.
 * Every page created by getItem or restored through instantiateItem gets this adapter as its
 * refresh listener and is stored in the array under its position. A refresh from any page then
 * calls fillList on every page the array holds.
 */
package org.fenrovik.expres.adapters

import android.content.Context
import android.view.ViewGroup

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import org.fenrovik.expres.R
import org.fenrovik.expres.fragment.FavouriteNewestFragment
import org.fenrovik.expres.interfaces.RefreshListener

class FavouritePagerAdapter(context: Context, fm: FragmentManager) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT), RefreshListener {
    /**
     * Its length is always two, and it fixes getCount; each slot is overwritten by the fragment
     * that is actually created or restored for that position.
     */
    private val array: Array<FavouriteNewestFragment>
    private val tabTitles: Array<String>

    companion object {
        private const val POSITION = "position"
    }

    init {
        // getPageTitle indexes this array with the page position, so it needs at least two
        // entries, or asking for a title fails.
        tabTitles = context.resources.getStringArray(R.array.favorites_array)
        array = arrayOf(
            FavouriteNewestFragment(),
            FavouriteNewestFragment()
        )
    }

    override fun getItem(position: Int): Fragment {
        val f = FavouriteNewestFragment()
        // The fragment receives its tab index in its arguments under the POSITION key.
        val b = bundleOf(POSITION to position)
        f.setRefreshListener(this)
        f.arguments = b
        array[position] = f

        return f
    }

    /**
     * Pages that the fragment manager restores are not made by getItem, so the page actually shown
     * takes the slot and the listener here.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The cast holds only because getItem creates nothing but FavouriteNewestFragment pages.
        val f = super.instantiateItem(container, position) as FavouriteNewestFragment
        f.setRefreshListener(this)
        array[position] = f
        return f
    }

    override fun getCount(): Int {
        return array.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return tabTitles[position]
    }

    /**
     * A refresh from either page reloads the lists of both.
     */
    override fun onRefresh() {
        for (f in array) {
            f.fillList()
        }
    }
}
