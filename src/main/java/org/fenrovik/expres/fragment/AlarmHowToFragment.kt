/*
 * Shows a swipeable how-to for the alarm as pages in a ViewPager, with five dot views marking the
 * current page. Creating the view finds the dots and the pager, marks the first dot, then attaches
 * the pager adapter and registers this fragment as the page listener. Each page selection clears
 * all the dots and marks the one that matches the page. A back image, shown only on devices that
 * are not smartphones, reports closing through a listener set from outside.
 */
package org.fenrovik.expres.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.ViewPager

import org.fenrovik.expres.R
import org.fenrovik.expres.adapters.AlarmPagerAdapter
import org.fenrovik.expres.interfaces.CloseListener

class AlarmHowToFragment : BaseFragment(), ViewPager.OnPageChangeListener {

    private var dot1: View? = null
    private var dot2: View? = null
    private var dot3: View? = null
    private var dot4: View? = null
    private var dot5: View? = null
    private var viewPager: ViewPager? = null

    private var closeListener: CloseListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.content_alarm_howto, container, false)

        findViews(view)

        // This throws if the layout has no first dot; the first page starts selected.
        setActiveDot(dot1!!)

        initViewPager()

        return view
    }

    private fun findViews(view: View) {

        dot1 = view.findViewById(R.id.intro_nav_1)
        dot2 = view.findViewById(R.id.intro_nav_2)
        dot3 = view.findViewById(R.id.intro_nav_3)
        dot4 = view.findViewById(R.id.intro_nav_4)
        dot5 = view.findViewById(R.id.intro_nav_5)

        viewPager = view.findViewById(R.id.alarm_viewpager)

        val imgBack = view.findViewById<ImageView>(R.id.imgBack)
        imgBack?.apply {
            // The image is hidden on smartphones and shown otherwise, and tapping it does nothing
            // until setOnCloseListener has been called.
            visibility = if (isSmartphone()) View.GONE else View.VISIBLE
            setOnClickListener {
                closeListener?.onClose()
            }
        }
    }

    private fun initViewPager() {
        activity?.apply {

            // The pages belong to this fragment, so they go with it when it closes.
            viewPager?.adapter = AlarmPagerAdapter(this, childFragmentManager)
            viewPager?.addOnPageChangeListener(this@AlarmHowToFragment)
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // Nothing
    }

    override fun onPageSelected(position: Int) {

        resetAllDots(dot1, dot2, dot3, dot4, dot5)

        // Only positions 0 to 4 map to a dot, so position 3 lights the fourth dot and any other
        // position leaves every dot plain.
        when (position) {
            0 -> setActiveDot(dot1)
            1 -> setActiveDot(dot2)
            2 -> setActiveDot(dot3)
            3 -> setActiveDot(dot4)
            4 -> setActiveDot(dot5)
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
        // Nothing
    }

    private fun setActiveDot(dot: View?) {
        dot?.setBackgroundResource(R.drawable.dot_active)
    }

    private fun resetAllDots(vararg dots: View?) {

        dots.filterNotNull().forEach {
            it.setBackgroundResource(R.drawable.dot_normal)
        }
    }

    fun setOnCloseListener(closeListener: CloseListener) {
        this.closeListener = closeListener
    }
}
