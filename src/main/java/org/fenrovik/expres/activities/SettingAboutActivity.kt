/*
 * Shows the about screen, turning three text views into tappable, underlined links and logging an
 * analytics launch event. Both back and Up return to the stream.
 */
package org.fenrovik.expres.activities

import android.graphics.Paint
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.Window
import android.widget.TextView

import org.fenrovik.expres.R
import org.fenrovik.expres.utils.AnalyticsUtils

class SettingAboutActivity : DrawerActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Requested before setContentView, as a window feature request must be.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_setting_about)
        this.canDisplayBack = true

        val title = getString(R.string.about_app)
        initLayout(title)
        super.initHomeUp()
        this.canJumpToExpres = true

        val termsOfUse = this.findViewById<TextView>(R.id.about_terms_of_use)
        this.configureHyperlinks(termsOfUse)

        val radioExpres = this.findViewById<TextView>(R.id.about_radio_expres)
        this.configureHyperlinks(radioExpres)

        val protectionOfPersonalData = this.findViewById<TextView>(R.id.about_personal_data_protection)
        this.configureHyperlinks(protectionOfPersonalData)

        AnalyticsUtils.logLaunchOAplikaciiInMenu(applicationContext)
    }

    /**
     * LinkMovementMethod lets taps on link spans in the text open them. The underline flag is
     * OR-ed in so the existing paint flags stay set.
     */
    private fun configureHyperlinks(textView: TextView) {
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.paintFlags = textView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
    }

    override fun onResume() {
        activeMenuItem = R.id.about
        super.onResume()
    }

    override fun onBackPressed() {
        goBackToStream()
    }

    /**
     * Up goes through onBackPressed, so it also lands on the stream; returning true reports the
     * navigation as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
