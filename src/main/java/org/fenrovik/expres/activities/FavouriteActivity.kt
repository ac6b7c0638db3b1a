/*
 * Shows the saved favourites as tabbed pages: onCreate builds the layout, finds the TabLayout and
 * ViewPager, gives the pager a FavouritePagerAdapter and links the tabs to it, then logs the
 * launch. onResume marks the favourite menu item, and Back either closes the end drawer or runs
 * the inherited handling followed by goBackToStream. Both listener callbacks have empty bodies.
 */
package org.fenrovik.expres.activities

import android.os.Bundle
import android.view.Window
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import org.fenrovik.expres.R
import org.fenrovik.expres.adapters.FavouritePagerAdapter
import org.fenrovik.expres.interfaces.OnFavouriteClickedListener
import org.fenrovik.expres.interfaces.OnFavouriteSelectedListener
import org.fenrovik.expres.utils.AnalyticsUtils
import org.fenrovik.expreslib.model.StreamItem

class FavouriteActivity : DrawerActivity(), OnFavouriteClickedListener,
    OnFavouriteSelectedListener {

    private var tabLayout: TabLayout? = null
    private var viewPager: ViewPager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requestWindowFeature has to come before setContentView, which Android otherwise rejects
        // with an exception.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_favourite)
        super.initLayout(getString(R.string.favourite_title))
        canJumpToExpres = true
        findViews()
        initViewPager()

        AnalyticsUtils.logLaunchFavoritesInMenu(applicationContext)
    }

    private fun findViews() {
        tabLayout = findViewById(R.id.favourite_tabs)
        viewPager = findViewById(R.id.favourite_viewpager)
    }

    override fun onResume() {
        // Set before super.onResume so the value is already in place when the inherited onResume
        // runs.
        activeMenuItem = R.id.favourite
        super.onResume()
    }

    private fun initViewPager() {
        val pagerAdapter = FavouritePagerAdapter(applicationContext, supportFragmentManager)
        viewPager?.adapter = pagerAdapter
        // setupWithViewPager builds its tabs from the adapter already set on the line above, so
        // the adapter must be assigned first.
        tabLayout?.setupWithViewPager(viewPager)
    }

    /**
     * With the END drawer open, Back only closes it; otherwise the inherited back handling runs,
     * and goBackToStream is called, also when no drawer_layout is found.
     */
    override fun onBackPressed() {
        findViewById<DrawerLayout>(R.id.drawer_layout)?.run {
            if (isDrawerOpen(GravityCompat.END)) {
                closeDrawer(GravityCompat.END)
                return
            } else {
                super.onBackPressed()
            }
        }
        goBackToStream()
    }

    override fun onFavouriteClicked() {}

    override fun onFavouriteSelected(streamItem: StreamItem) {}
}
