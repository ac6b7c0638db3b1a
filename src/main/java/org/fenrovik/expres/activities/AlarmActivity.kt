/*
 * Shows the alarm how-to screen: onCreate sets the content view, allows the back arrow, sets up
 * the title and home-up, then places an AlarmHowToFragment into fragment_layout. Back and the up
 * arrow both just finish the activity.
 */
package org.fenrovik.expres.activities

import android.os.Bundle
import org.fenrovik.expres.R
import org.fenrovik.expres.fragment.AlarmHowToFragment

class AlarmActivity : DrawerActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_alarm_howto)
        canDisplayBack = true
        initLayout(getString(R.string.nastavenie_zvonenia))
        initHomeUp()
        setFragment()
    }

    private fun setFragment() {
        with(supportFragmentManager.beginTransaction()) {
            replace(R.id.fragment_layout, AlarmHowToFragment())
            commit()
        }
    }

    override fun onResume() {
        activeMenuItem = R.id.settings
        super.onResume()
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up is routed to onBackPressed, so it finishes the activity exactly like Back.
        onBackPressed()
        return true
    }
}
