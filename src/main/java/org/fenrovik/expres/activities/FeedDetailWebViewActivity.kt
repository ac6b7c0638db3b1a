/*
 * Shows a feed item's web page in a FeedDetailWebViewFragment built from the URL in the feed_url
 * extra. startFeedDetailAMPActivity packs the URL into that extra and starts the activity; the
 * title follows activeMenuItem, and up is routed to Back.
 */
package org.fenrovik.expres.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Window
import org.fenrovik.expres.R
import org.fenrovik.expres.fragment.FeedDetailWebViewFragment

class FeedDetailWebViewActivity : DrawerActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_feed_detail)
        canDisplayBack = true

        // Reads activeMenuItem before this activity's onResume sets it to R.id.feed, so the sutaze
        // title shows only if the value was already sutaze at creation.
        if (activeMenuItem == R.id.sutaze) {
            initLayout(getString(R.string.sutaze))
        } else {
            initLayout(getString(R.string.news_feed))
        }
        initHomeUp()
        initFragment()
    }

    private fun initFragment() {
        inTransaction {
            replace(
                R.id.fragment_layout,
                FeedDetailWebViewFragment.newInstance(intent.getStringExtra(ARG_FEED_URL))
            )
        }
    }

    public override fun onResume() {
        activeMenuItem = R.id.feed
        super.onResume()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    companion object {
        const val ARG_FEED_URL = "feed_url"

        fun startFeedDetailAMPActivity(ctx: Context, url: String) {
            val intent = Intent(ctx, FeedDetailWebViewActivity::class.java)
            intent.putExtra(ARG_FEED_URL, url)

            ctx.startActivity(intent)
        }
    }
}
