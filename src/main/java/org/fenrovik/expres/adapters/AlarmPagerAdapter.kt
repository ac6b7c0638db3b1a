/*
 * Supplies a pager with five AlarmItemFragment pages, each built from the title and drawable at
 * the same position. Because of BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page is
 * resumed.
 */
package org.fenrovik.expres.adapters

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import org.fenrovik.expres.R
import org.fenrovik.expres.fragment.AlarmItemFragment

class AlarmPagerAdapter(context: Context, fm: FragmentManager) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private val titles: Array<String> = context.resources.getStringArray(R.array.alarm_array)
    /**
     * Pages run in reverse icon order: position 0 gets ic_alarm_5 and position 4 gets ic_alarm_1.
     */
    private val imageDrawableIds = intArrayOf(R.drawable.ic_alarm_5, R.drawable.ic_alarm_4, R.drawable.ic_alarm_3, R.drawable.ic_alarm_2, R.drawable.ic_alarm_1)

    override fun getItem(position: Int): Fragment {
        return AlarmItemFragment.newInstance(titles[position], imageDrawableIds[position])
    }

    override fun getCount(): Int {
        // The count is fixed at five, so alarm_array needs at least five entries or getItem throws
        // an index error.
        return 5
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return null
    }
}
