/*
 * Hosts the settings screen and routes each settings choice either to a side-by-side pane or to a
 * separate activity. determinePaneLayout turns on two-pane mode only when the inflated layout
 * contains R.id.settings_frame, so the device's layout resource decides the mode. In two-pane mode
 * a titles fragment fills R.id.settings_titles_frag, and each selection callback swaps a detail
 * fragment into R.id.settings_frame. Otherwise the same callbacks start SettingStreamingActivity
 * or SettingAlarmActivity and pass the current activeMenuItem under "activeMenu".
 */
package org.fenrovik.expres.activities

import android.content.Intent
import android.os.Bundle
import android.view.Window
import android.widget.FrameLayout

import org.fenrovik.expres.R
import org.fenrovik.expres.fragment.AlarmHowToFragment
import org.fenrovik.expres.fragment.SettingsAlarmFragment
import org.fenrovik.expres.fragment.SettingsStreamingFragment
import org.fenrovik.expres.fragment.SettingsTitlesFragment
import org.fenrovik.expres.interfaces.AlarmDetailListener
import org.fenrovik.expres.interfaces.CloseListener
import org.fenrovik.expres.interfaces.OnAlarmSelectedListener
import org.fenrovik.expres.interfaces.OnStreamingSelectedListener
import org.fenrovik.expres.utils.AnalyticsUtils

class SettingsActivity : DrawerActivity(), OnStreamingSelectedListener, OnAlarmSelectedListener, AlarmDetailListener {

    /**
     * Only determinePaneLayout sets this, so it stays false until onCreate has run it; both
     * selection callbacks read it on every call.
     */
    private var isTwoPane: Boolean = false //default
    /**
     * Stays null in single-pane mode, which is why displayDetail reaches it only through safe
     * calls.
     */
    private var settingsTitlesFragment: SettingsTitlesFragment? = null

    override fun onAlarmSelected() {
        if (isTwoPane) {
            val alarmFragment = SettingsAlarmFragment()
            // Registers this activity so the alarm fragment can ask for the how-to detail through
            // displayDetail.
            alarmFragment.setAlarmDetailListener(this)
            with (supportFragmentManager.beginTransaction()) {
                replace(R.id.settings_frame, alarmFragment)
                commit()
            }
        } else {
            val intent = Intent(this, SettingAlarmActivity::class.java)
            intent.putExtra("activeMenu", activeMenuItem)
            startActivity(intent)

        }
    }

    override fun onStreamingSelected() {
        if (isTwoPane) {
            val streamingFragment = SettingsStreamingFragment()
            with (supportFragmentManager.beginTransaction()) {
                replace(R.id.settings_frame, streamingFragment)
                commit()
            }

        } else {
            val intent = Intent(this, SettingStreamingActivity::class.java)
            intent.putExtra("activeMenu", activeMenuItem)
            startActivity(intent)
        }
    }

    override fun onResume() {
        // Set before super.onResume so the value is already in place when the base class's
        // onResume runs.
        activeMenuItem = R.id.settings
        super.onResume()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, because requesting a window feature after content has
        // been added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_settings)
        val title = getString(R.string.settings)
        super.initLayout(title)
        canJumpToExpres = true
        // Runs after setContentView because it looks up a view in the inflated layout.
        determinePaneLayout()

        AnalyticsUtils.logLaunchNastaveniaInMenu(applicationContext)

        if (isTwoPane) {
            // In two-pane mode the detail pane starts with the streaming preferences, and each
            // onCreate replaces that fragment again.
            onStreamingSelected() //display prefs for streaming
        }
    }

    override fun onBackPressed() {
        goBackToStream()
    }

    private fun determinePaneLayout() {
        val frame: FrameLayout? = findViewById(R.id.settings_frame)
        if (frame != null) { //support for tablet - side by side mode
            isTwoPane = true
            val fragment = SettingsTitlesFragment()
            inTransaction {
                replace(R.id.settings_titles_frag, fragment)
            }
            settingsTitlesFragment = fragment
        }  // phone: onAlarmSelected/onStreamingSelected start a new Activity
    }

    override fun displayDetail() {
        val alarmHowToFragment = AlarmHowToFragment()
        alarmHowToFragment.setOnCloseListener(
            object : CloseListener {
                override fun onClose() {
                    settingsTitlesFragment?.displayAlarms()
                }
            })

        inTransaction {
            replace(R.id.settings_frame, alarmHowToFragment)
        }
        settingsTitlesFragment?.alarmDetailDisplayed()


    }
}
