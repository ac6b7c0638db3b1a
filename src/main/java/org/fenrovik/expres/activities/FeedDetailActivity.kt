/*
 * Shows one feed item in a FeedDetailFragment: the item's fields arrive as intent extras, are
 * copied into a Bundle and handed to the fragment as its arguments. The title depends on
 * activeMenuItem, and the up arrow is routed to Back.
 */
package org.fenrovik.expres.activities

import android.os.Bundle
import android.view.Window
import androidx.core.os.bundleOf
import org.fenrovik.expres.R
import org.fenrovik.expres.fragment.FeedDetailFragment

class FeedDetailActivity : DrawerActivity() {

    /**
     * Missing string extras go in as null and likeButton defaults to true; ytFeed is added only
     * when the extras contain it, so otherwise the bundle has no ytFeed key at all, and the !!
     * throws if the intent has no extras.
     */
    private fun getArguments() = bundleOf(
        "title" to intent.getStringExtra("title"),
        "text" to intent.getStringExtra("text"),
        "date" to intent.getStringExtra("date"),
        "image" to intent.getStringExtra("image"),
        "url" to intent.getStringExtra("url"),
        "likeButton" to intent.getBooleanExtra("likeButton", true),
        "INTENT_EXTRA_FEED_TYPE" to intent.getSerializableExtra("INTENT_EXTRA_FEED_TYPE")
    ).apply { if (intent.extras!!.containsKey("ytFeed")) putBoolean("ytFeed", intent.getBooleanExtra("ytFeed", true)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_feed_detail)
        canDisplayBack = true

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
            replace(R.id.fragment_layout,
                FeedDetailFragment().apply { arguments = this@FeedDetailActivity.getArguments() }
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
}
