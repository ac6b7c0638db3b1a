/*
 * Shows the alarm settings fragment in the drawer layout, with settings as the highlighted menu
 * entry.
 */
package org.fenrovik.expres.activities

import android.os.Bundle
import android.view.Window

import org.fenrovik.expres.R
import org.fenrovik.expres.fragment.SettingsAlarmFragment

class SettingAlarmActivity : DrawerActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_setting_alarm)
        this.canDisplayBack = true
        val title = getString(R.string.alarms)
        super.initLayout(title)
        super.initHomeUp()
        // On re-creation the fragment manager restores the fragment itself, so it is only added on
        // a fresh start.
        if (savedInstanceState == null) {
            inTransaction {replace(R.id.sett_alarm_frame, SettingsAlarmFragment())}
        }
    }

    override fun onResume() {
        activeMenuItem = R.id.settings
        super.onResume()
    }

    /**
     * Up closes this screen instead of going to the stream as the about screen does.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
