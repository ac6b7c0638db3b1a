/*
 * Shows the streaming settings fragment in the drawer layout, marking settings as the active menu
 * entry.
 */
package org.fenrovik.expres.activities

import android.os.Bundle
import android.view.Window

import org.fenrovik.expres.R
import org.fenrovik.expres.fragment.SettingsStreamingFragment

class SettingStreamingActivity : DrawerActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_setting_streaming)
        this.canDisplayBack = true
        val title = getString(R.string.streaming)
        super.initLayout(title)
        super.initHomeUp()
        // Only a fresh start adds the fragment, because after re-creation the fragment manager
        // brings back the existing one.
        if (savedInstanceState == null) {
            inTransaction {replace(R.id.sett_streaming_frame, SettingsStreamingFragment())}
        }
    }

    /**
     * Up is routed to the inherited back handling, and returning true marks it handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onResume() {
        activeMenuItem = R.id.settings
        super.onResume()
    }
}
