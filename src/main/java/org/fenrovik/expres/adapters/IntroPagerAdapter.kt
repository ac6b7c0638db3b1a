/*
 * Builds the four intro pages, each a new IntroFragment whose arguments bundle carries a title, a
 * description and a drawable id under the keys title, text and image. The isHandset flag set at
 * construction picks the phone or the tablet image set for every page. Titles, texts and images
 * are matched by the same page position.
 */
package org.fenrovik.expres.adapters

import android.content.Context
import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import org.fenrovik.expres.R
import org.fenrovik.expres.fragment.IntroFragment

/**
 * Adapter for each page in intro activity.
 */
class IntroPagerAdapter(context: Context, fm: FragmentManager, private val isHandset: Boolean) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val titles: Array<String> = context.resources.getStringArray(R.array.intro_title_array)
    private val texts: Array<String> = context.resources.getStringArray(R.array.intro_desc_array)

    private val imageDrawableIds = intArrayOf(
        R.drawable.ic_navod_01,
        R.drawable.ic_navod_03,
        R.drawable.ic_navod_04,
        R.drawable.ic_navod_05
    )
    private val tabletDrawableIds = intArrayOf(
        R.drawable.intro_01,
        R.drawable.intro_tab_03,
        R.drawable.intro_04,
        R.drawable.intro_05
    )

    override fun getItem(position: Int): Fragment {
        val bundle = Bundle().apply {
            putString("title", titles[position])
            putString("text", texts[position])
            if (isHandset) {
                putInt("image", imageDrawableIds[position])
            } else {
                putInt("image", tabletDrawableIds[position])
            }
        }
        return IntroFragment().apply {
            arguments = bundle
        }
    }

    override fun getCount(): Int {
        // The count is fixed at four, matching both drawable arrays, so both string arrays need at
        // least four entries or getItem throws.
        return 4
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // Returning null gives the pages no titles.
        return null
    }
}
