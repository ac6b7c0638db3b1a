/*
 * Shows one track through TrackDetailFragment and copies the launching intent's extras into the
 * fragment's arguments. On smartphones the fragment is added into R.id.fragment_layout, and on
 * other devices it is shown as a dialog. The back key and the toolbar up arrow share one path.
 * When ARG_BACKTOSTREAM is true, which is the default if the extra is absent, both go to
 * goBackToStream; otherwise they use the normal back behaviour.
 */
package org.fenrovik.expres.activities

import android.os.Bundle
import android.view.Window

import androidx.core.os.bundleOf

import org.fenrovik.expres.R
import org.fenrovik.expres.fragment.TrackDetailFragment

class TrackDetailActivity : DrawerActivity() {
    private var backToStream = false

    override fun onStart() {
        // Set before super.onStart so the flag is already in place when the base class's onStart
        // runs.
        canInitPlayerService = true
        super.onStart()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_track_detail)
        backToStream = intent.getBooleanExtra(ARG_BACKTOSTREAM, true) // default - should go to TrackStream
        canDisplayBack = true
        val title = getString(R.string.track)
        super.initLayout(title)
        super.initHomeUp()
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) initFragment()
    }

    private fun getArguments(): Bundle {
        // The four string extras are copied even when they are missing, so the fragment can
        // receive null for any of these keys.
        val arguments = bundleOf(
            "title" to intent.getStringExtra("title"),
            "text" to intent.getStringExtra("text"),
            "image" to intent.getStringExtra("image"),
            "url" to intent.getStringExtra("url")
        )

        val extras = intent.extras
        // The stream item and the liked/shared flag are copied only when present, so the fragment
        // can tell an absent flag from a false one.
        if (extras != null) {
            if (extras.containsKey(ARG_STREAMITEM)) {
                arguments.putSerializable(ARG_STREAMITEM, intent.getSerializableExtra(ARG_STREAMITEM))
            }
            if (extras.containsKey(ARG_TRACKLIKEDSHARED)) {
                arguments.putBoolean(ARG_TRACKLIKEDSHARED, intent.getBooleanExtra(ARG_TRACKLIKEDSHARED, false))
            }
        }
        return arguments
    }

    private fun initFragment() {
        val fragment = TrackDetailFragment()
        fragment.arguments = getArguments()

        if (isSmartphone()) {
            inTransaction {
                add(R.id.fragment_layout, fragment)
            }
        } else {
            // The "dialog" tag names this fragment in the fragment manager when it is shown as a
            // dialog.
            fragment.show(supportFragmentManager, "dialog")
        }
    }

    override fun onResume() {
        // Chooses the drawer item to highlight: true selects favourite, and a false or absent
        // extra selects stream.
        val cameFromFav = intent.getBooleanExtra(ARG_JUMPFROMFAV, false)
        if (cameFromFav) { //came from favourite tracks
            activeMenuItem = R.id.favourite
        } else {
            activeMenuItem = R.id.stream
        }
        super.onResume()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Routes the up arrow through onBackPressed so it follows the same backToStream choice as
        // the back key.
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        if (backToStream) {
            goBackToStream()
        } else {
            super.onBackPressed()
        }
    }

    companion object {
        /**
         * These keys are read from the launching intent, and ARG_STREAMITEM and
         * ARG_TRACKLIKEDSHARED also serve as the fragment's argument keys.
         */
        const val ARG_JUMPFROMFAV = "ARG_JUMPFROMFAV"
        const val ARG_TRACKLIKEDSHARED = "ARG_TRACKLIKEDSHARED"
        const val ARG_STREAMITEM = "ARG_STREAMITEM"
        const val ARG_BACKTOSTREAM = "ARG_BACKTOSTREAM"
    }

}
