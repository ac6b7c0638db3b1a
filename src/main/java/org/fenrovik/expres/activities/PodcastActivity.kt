/*
 * Hosts the podcast playlist in the drawer layout. onCreate sets up the titled layout with back
 * navigation, logs two analytics launch events and swaps PodcastPlaylistFragment into the content
 * frame.
 */
package org.fenrovik.expres.activities

import android.os.Bundle
import android.view.Window

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import org.fenrovik.expres.R
import org.fenrovik.expres.fragment.PodcastPlaylistFragment
import org.fenrovik.expres.utils.AnalyticsUtils

class PodcastActivity : DrawerActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The no-title feature has to be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_podcast)
        val title = getString(R.string.podcast_title)
        canDisplayBack = true
        initLayout(title)
        initHomeUp()

        AnalyticsUtils.logLaunchPodcastInMenu(applicationContext)
        AnalyticsUtils.logLaunchPodcastTabPlaylist(this)

        initFragment()
    }

    private fun initFragment() {
        val ft = supportFragmentManager.beginTransaction()
        // The fragment fills fragment_layout, and commit() applies the change asynchronously.
        ft.replace(R.id.fragment_layout, PodcastPlaylistFragment())
        ft.commit()
    }

    override fun onResume() {
        activeMenuItem = R.id.podcast
        super.onResume()
    }

    override fun onBackPressed() {
        val drawerLayout = this.findViewById<DrawerLayout>(R.id.drawer_layout)
        // An open end-side drawer takes the back press by closing. Otherwise the default back
        // handling runs and then goBackToStream is called.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END)
            return
        } else {
            super.onBackPressed()
        }
        goBackToStream()
    }
}
