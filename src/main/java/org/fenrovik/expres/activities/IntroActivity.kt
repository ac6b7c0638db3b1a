/*
 * Runs a swipeable intro in a ViewPager, with dot views marking the current page and a button that
 * advances or, on the last page, ends the intro. onPageSelected records the page and moves the
 * dot, and onPageScrollStateChanged flags arrival on the final index. onPageScrolled, the button
 * or a tap on the dots then clear prefs.isFirstTime and open ExpresActivity. findViews must run
 * before the other setup calls, since they read its lateinit views.
 */
package org.fenrovik.expres.activities

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

import androidx.viewpager.widget.ViewPager

import org.fenrovik.expres.R
import org.fenrovik.expres.adapters.IntroPagerAdapter

class IntroActivity : BaseActivity(), ViewPager.OnPageChangeListener {

    private lateinit var buttonNext: Button
    private lateinit var dotsLayout: LinearLayout
    private lateinit var viewPager: ViewPager
    private var selectedPage = 0
    /**
     * Becomes true on any scroll state change while selectedPage is the final index, and decides
     * whether the button leaves.
     */
    private var lastPage = false
    /**
     * Keeps onPageScrolled from opening the stream a second time once an exit has started.
     */
    private var callExecuted = false

    private val introPagerAdapter: IntroPagerAdapter by lazy {
        IntroPagerAdapter(
                this, supportFragmentManager,
                resources.getBoolean(R.bool.portrait_only))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)
        requestedOrientation = if (resources.getBoolean(R.bool.portrait_only))
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        else
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        findViews()
        // ViewPager does not call onPageSelected for the starting page 0, so its dot is lit here.
        setActiveDot(findViewById(R.id.dot1))
        initViewPager()
        initDotClickListeners()
        setData()
    }

    private fun setData() {
        buttonNext.setOnClickListener {
            if (lastPage) {
                prefs.isFirstTime = false
                goToStream()
            } else {
                // Smooth-scrolls one page on, because lastPage only turns true after a scroll
                // state change on the final page.
                viewPager.setCurrentItem(selectedPage + 1, true)
            }
        }
    }

    private fun initViewPager() {
        viewPager.adapter = introPagerAdapter
        viewPager.addOnPageChangeListener(this)
    }

    private fun findViews() {
        buttonNext = findViewById(R.id.button_intro_next)
        dotsLayout = findViewById(R.id.intro_dots)
        viewPager = findViewById(R.id.intro_viewpager)
    }

    private fun initDotClickListeners() {
        dotsLayout.setOnClickListener { onNextClick() }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // Once the final page is flagged, the next scroll callback for that same page ends the
        // intro if its index is above 2, for example position 3. At a lower index the flag is only
        // cleared.
        if (lastPage) {
            if (position == selectedPage) {
                if (callExecuted == false) {
                    if (position > 2) {
                        lastPage = false
                        callExecuted = true
                        prefs.isFirstTime = false
                        goToStream()
                    } else {
                        lastPage = false
                    }
                }
            }
        }
        // Runs on every scroll callback: index 3 gets the finish label and every other page gets
        // the next label.
        if (viewPager.currentItem == 3) {
            buttonNext.text = applicationContext.resources.getString(R.string.intro_finish)
        } else {
            buttonNext.text = applicationContext.resources.getString(R.string.next)
        }
    }

    override fun onPageSelected(position: Int) {
        selectedPage = position
        resetAllDots()
        // Positions 0 to 3 map to dot1, dot3, dot4 and dot5. Any other position leaves all four
        // dots normal.
        when (position) {
            0 -> setActiveDot(findViewById(R.id.dot1))
            1 -> setActiveDot(findViewById(R.id.dot3))
            2 -> setActiveDot(findViewById(R.id.dot4))
            3 -> setActiveDot(findViewById(R.id.dot5))
        }
    }

    override fun onKeyDown(keycode: Int, e: KeyEvent): Boolean {
        when (keycode) {
            // Back returns false here without reaching the superclass, and every other key gets
            // the default handling.
            KeyEvent.KEYCODE_BACK -> return false
        }
        return super.onKeyDown(keycode, e)
    }

    private fun setActiveDot(dot: View) {
        dot.setBackgroundResource(R.drawable.dot_active)
    }

    private fun resetAllDots() {
        findViewById<View>(R.id.dot1).setBackgroundResource(R.drawable.dot_normal)
        findViewById<View>(R.id.dot3).setBackgroundResource(R.drawable.dot_normal)
        findViewById<View>(R.id.dot4).setBackgroundResource(R.drawable.dot_normal)
        findViewById<View>(R.id.dot5).setBackgroundResource(R.drawable.dot_normal)
    }

    override fun onPageScrollStateChanged(state: Int) {
        // Nothing here clears the flag, so it stays set until the button or onPageScrolled resets
        // it.
        if (selectedPage == introPagerAdapter.count - 1) {
            lastPage = true
        }
    }

    /**
     * Reached from a tap on the dots layout; it checks the pager's current item rather than
     * lastPage.
     */
    private fun onNextClick() {
        if (viewPager.currentItem != introPagerAdapter.count - 1) {
            viewPager.setCurrentItem(viewPager.currentItem + 1)
        } else {
            lastPage = false
            // Marks the exit so onPageScrolled will not start the stream again.
            callExecuted = true
            prefs.isFirstTime = false
            goToStream()
        }
    }

    private fun goToStream() {
        val intent = Intent(this, ExpresActivity::class.java)
        intent.putExtra("activeMenu", R.id.stream)
        // NEW_TASK together with CLEAR_TASK empties the current task first, so back cannot return
        // to the intro.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    /**
     * Back skips to the stream but, unlike the other exits, leaves prefs.isFirstTime unchanged.
     */
    override fun onBackPressed() {
        goToStream()
    }
}
