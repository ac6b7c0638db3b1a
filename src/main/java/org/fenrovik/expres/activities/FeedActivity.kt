/*
 * Shows the news feed as a tabbed pager and logs analytics for it: onCreate sets the layout, logs
 * the signing certificate hashes, fills the pager, then registers a listener that logs each
 * selected tab. An optional feedSutazeTab extra picks the starting page and keeps the drawer's
 * checked item in step with the page. Back finishes the activity and calls goBackToStream.
 */
package org.fenrovik.expres.activities

import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Base64
import android.view.Window
import androidx.viewpager.widget.ViewPager
import org.fenrovik.expres.R
import org.fenrovik.expres.adapters.FeedPagerAdapter
import org.fenrovik.expres.utils.AnalyticsUtils
import org.fenrovik.expres.views.RegularTabLayout
import timber.log.Timber
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class FeedActivity : DrawerActivity() {

    /**
     * Created on first access in initViewPager, using the application context and this activity's
     * fragment manager.
     */
    private val feedPagerAdapter by lazy { FeedPagerAdapter(applicationContext, supportFragmentManager) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_feed)
        super.initLayout(getString(R.string.news_feed))
        canJumpToExpres = true
        checkSignature()
        initViewPager()
        // Added after initViewPager, so a starting page set there through currentItem is not
        // reported by this listener; logSection(0) below logs the first tab at launch.
        findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object :
            ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                logSection(position)
            }
        })

        AnalyticsUtils.logLaunchNovinkyInMenu(this)
        logSection(0)
    }

    private fun logSection(pos: Int) {
        // Only positions 0 and 1 are logged; any other position is ignored.
        when (pos) {
            0 -> {
                AnalyticsUtils.logLaunchTabNovinky(this)
            }
            1 -> {
                AnalyticsUtils.logLaunchTabSutaze(this)
            }
        }
    }

    public override fun onResume() {
        activeMenuItem = R.id.feed
        super.onResume()
    }

    private fun initViewPager() {
        findViewById<ViewPager>(R.id.viewPager).adapter = feedPagerAdapter
        // The launching intent must carry extras or the !! throws; for example feedSutazeTab=1
        // opens page 1, and a key with no int value falls back to page 0.
        if (intent.extras!!.containsKey("feedSutazeTab")) {
            findViewById<ViewPager>(R.id.viewPager).currentItem = intent.getIntExtra("feedSutazeTab", 0)

            findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object :
                ViewPager.OnPageChangeListener {
                override fun onPageSelected(position: Int) {
                    // Checks sutaze in the drawer on page 1 and feed on any other page; without
                    // the extra this listener is never added.
                    if (intent.extras!!.containsKey("feedSutazeTab") && position == 1) {
                        updateCheckedItem(R.id.sutaze)
                    } else {
                        updateCheckedItem(R.id.feed)
                    }
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                override fun onPageScrollStateChanged(state: Int) {
                }
            })
        }
        findViewById<RegularTabLayout>(R.id.feed_tabs).setupWithViewPager(findViewById(R.id.viewPager))
    }

    // Logs the SHA hash of each signing certificate of the app
    private fun checkSignature() {
        try {
            val info = packageManager
                .getPackageInfo(
                    "org.fenrovik.expres",
                    PackageManager.GET_SIGNATURES
                )
            for (signature in info.signatures) {
                // A fresh digest for each certificate, so each logged hash covers only that
                // certificate's bytes.
                val md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                Timber.d(Base64.encodeToString(md.digest(), Base64.DEFAULT))
            }
        } catch (e: NoSuchAlgorithmException) {
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    override fun onBackPressed() {
        finish()
        goBackToStream()
    }
}
