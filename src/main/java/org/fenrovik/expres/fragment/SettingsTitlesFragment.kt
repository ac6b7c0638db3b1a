/*
 * Shows the settings titles list with a streaming entry and an alarm entry, and passes clicks on
 * them to the host activity through two listener interfaces. onAttach makes the activity implement
 * both interfaces. On smartphones every click notifies the activity and no highlight is drawn. On
 * other layouts the selected entry gets a pressed background, and settType together with
 * isAlarmDetailDisplayed blocks repeated clicks. The host changes that state by calling
 * alarmDetailDisplayed or displayAlarms.
 */
package org.fenrovik.expres.fragment

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import org.fenrovik.expres.R
import org.fenrovik.expres.enums.SettType
import org.fenrovik.expres.interfaces.OnAlarmSelectedListener
import org.fenrovik.expres.interfaces.OnStreamingSelectedListener

/**
 * Container for the streaming and alarms section
 */
class SettingsTitlesFragment : BaseFragment() {

    companion object {
        private val STREAMING_VIEW_ID = R.id.settings_streaming
        private val ALARM_VIEW_ID = R.id.settings_alarm
    }

    private var streamingSelectedListener: OnStreamingSelectedListener? = null
    private var alarmSelectedListener: OnAlarmSelectedListener? = null

    private var streamingLayout: LinearLayout? = null
    private var alarmLayout: LinearLayout? = null
    private var settType: SettType = SettType.Streaming
    private var isAlarmDetailDisplayed = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.settings_titles_fragment, container, false)

        findViews(v)
        setData()

        return v
    }

    private fun findViews(v: View) {
        streamingLayout = v.findViewById(STREAMING_VIEW_ID)
        alarmLayout = v.findViewById(ALARM_VIEW_ID)
    }

    private fun setData() {
        streamingLayout?.setOnClickListener {
            // On larger layouts a click on streaming while it is already selected does nothing, so
            // the host is not told twice about the same section.
            if (isSmartphone() || settType != SettType.Streaming) {
                streamingSelectedListener?.onStreamingSelected()
                updateSelection(SettType.Streaming)
            }
        }

        alarmLayout?.setOnClickListener {
            if (isSmartphone()) {
                alarmSelectedListener?.onAlarmSelected()
                updateSelection(SettType.Alarm)
            } else {
                // On larger layouts a second click on alarm works only after
                // alarmDetailDisplayed() has set the flag. For example, settType Alarm with the
                // flag false ignores the click, and with the flag true it fires again.
                // updateSelection clears the flag once more.
                if (isAlarmDetailDisplayed || settType != SettType.Alarm) {
                    alarmSelectedListener?.onAlarmSelected()
                    updateSelection(SettType.Alarm)
                }
            }
        }

        // Streaming starts out selected and is highlighted on larger layouts, but the listener is
        // not called for this first selection.
        updateSelection(SettType.Streaming)
    }

    /**
     * Selected item is highlighted when not running on a smartphone
     */
    private fun updateSelection(type: SettType) {
        settType = type

        // when the alarm button is clicked and no alarm detail is displayed we show a "selected" background.
        // but at the same time, the alarm detail needs to be created.
        // this flag is used to check it.
        isAlarmDetailDisplayed = false

        // On smartphones the selection is still stored, but the backgrounds are left as they are.
        if (isSmartphone()) {
            return
        }
        if (type == SettType.Streaming) {
            streamingLayout?.setBackgroundResource(R.drawable.bg_semi_pressed)
            alarmLayout?.setBackgroundResource(R.drawable.bg_semi)
        } else if (type == SettType.Alarm) {
            streamingLayout?.setBackgroundResource(R.drawable.bg_semi)
            alarmLayout?.setBackgroundResource(R.drawable.bg_semi_pressed)
        }
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)

        // Attaching to an activity that lacks either interface throws ClassCastException, so once
        // attached both listeners are set.
        streamingSelectedListener = if (activity is OnStreamingSelectedListener) {
            activity
        } else {
            throw ClassCastException("$activity must implement OnStreamingSelectedListener")
        }

        alarmSelectedListener = if (activity is OnAlarmSelectedListener) {
            activity
        } else {
            throw ClassCastException("$activity must implement OnAlarmSelectedListener")
        }
    }

    /**
     * Marks the alarm detail as displayed, so a later click on the alarm
     * entry selects it again.
     */
    fun alarmDetailDisplayed() {
        isAlarmDetailDisplayed = true
    }

    /**
     * Selects alarms from code, notifying the host and highlighting the entry whatever is selected
     * at the moment.
     */
    fun displayAlarms() {
        alarmSelectedListener?.onAlarmSelected()
        updateSelection(SettType.Alarm)
    }
}
