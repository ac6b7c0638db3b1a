/*
 * Shows and changes the streaming quality setting and displays the streaming time and data
 * accumulated in preferences. onCreateView caches the views, and onViewCreated fills them from
 * prefs and registers a preference listener that keeps time and data current; onDestroyView
 * removes that listener. Choosing the other quality saves it, informs UsedDataTimeTracker,
 * restyles the two buttons and restarts playback through DrawerActivity. The reset link asks for
 * confirmation before clearing the tracked totals.
 */
package org.fenrovik.expres.fragment

import android.content.SharedPreferences
import android.os.Bundle
import android.text.SpannableString
import android.text.format.DateUtils
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import java.util.Locale
import java.util.concurrent.TimeUnit

import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject
import org.fenrovik.expres.R
import org.fenrovik.expres.activities.DrawerActivity
import org.fenrovik.expres.utils.AnalyticsUtils
import org.fenrovik.expres.utils.StreamUtils
import org.fenrovik.expres.views.RegularTextView
import org.fenrovik.expreslib.ExpresPreferences
import org.fenrovik.expreslib.enums.StreamQuality
import org.fenrovik.expreslib.utils.UsedDataTimeTracker

class SettingsStreamingFragment : BaseFragment() {

    private val prefs: ExpresPreferences by inject()
    private var qualityHighButton: Button? = null
    private var qualityLowButton: Button? = null
    private var streamTime: TextView? = null
    private var streamData: TextView? = null
    private var streamingReset: RegularTextView? = null
    /**
     * Created lazily and only once, so the very same instance is registered in onViewCreated and
     * unregistered in onDestroyView. Only the totalData and totalTime keys update text; other keys
     * are ignored.
     */
    private val dataTimeChangeListener by lazy {
        SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
            if (key == "totalData") {
                streamData?.text = toData(sharedPreferences.getLong("totalData", 0))
            } else if (key == "totalTime") {
                streamTime?.text = toTime(sharedPreferences.getLong("totalTime", 0))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AnalyticsUtils.logLaunchNastaveniaStream(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view = inflater.inflate(R.layout.sett_streaming_frag, container, false)
        qualityLowButton = view.findViewById(R.id.stream_quality_64)
        qualityHighButton = view.findViewById(R.id.stream_quality_96)
        streamTime = view.findViewById(R.id.stream_time)
        streamData = view.findViewById(R.id.stream_data_transfer)
        streamingReset = view.findViewById(R.id.streaming_reset)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val content = SpannableString(getString(R.string.reset))
        content.setSpan(UnderlineSpan(), 0, content.length, 0)
        streamingReset?.text = content

        // Any quality other than STREAM_64 highlights the high button.
        setBackgrounds(prefs.streamQuality == StreamQuality.STREAM_64)

        qualityLowButton?.setOnClickListener {
            // Tapping the already selected quality does nothing, so no save or playback restart
            // happens.
            if (prefs.streamQuality != StreamQuality.STREAM_64)
                updateStreamQuality(StreamQuality.STREAM_64)
        }
        qualityHighButton?.setOnClickListener {
            if (prefs.streamQuality != StreamQuality.STREAM_128)
                updateStreamQuality(StreamQuality.STREAM_128)
        }
        // Only the positive button calls resetTimeData. The texts here are not touched directly
        // and change only if the listener sees their keys change.
        streamingReset?.setOnClickListener { v ->
            AlertDialog.Builder(v.context).setTitle(R.string.reset_dialog_title)
                .setMessage(R.string.question_reset_data)
                .setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(
                    R.string.reset
                ) { _, _ -> get<UsedDataTimeTracker>().resetTimeData() }
                .setNegativeButton(R.string.cancel, null).show()
        }
        // Initial values are set here because the listener reacts only to later changes.
        streamTime?.text = toTime(prefs.totalTime)
        streamData?.text = toData(prefs.totalData)
        prefs.registerOnSharedPreferenceChangeListener(dataTimeChangeListener)
    }

    /**
     * Runs in this order: persist the choice, inform the tracker, restyle, restart playback only
     * when hosted by DrawerActivity, then set the StreamUtils flag.
     */
    private fun updateStreamQuality(streamQuality: StreamQuality) {
        prefs.streamQuality = streamQuality
        get<UsedDataTimeTracker>().updateStreamQuality(streamQuality)
        setBackgrounds(streamQuality == StreamQuality.STREAM_64)
        (activity as? DrawerActivity)?.resetStreamIfPlaying()
        StreamUtils.isHideWifiAlertDialog = true
    }

    /**
     * The selected button gets the orange background and white text; the other gets the white
     * background and grey text.
     */
    private fun setBackgrounds(lowQualitySelected: Boolean) {
        if (lowQualitySelected) {
            qualityLowButton?.setBackgroundResource(R.drawable.button_switch_orange)
            qualityHighButton?.setBackgroundResource(R.drawable.button_switch_white)
            qualityLowButton?.setTextColor(ContextCompat.getColor(activity!!, R.color.white))
            qualityHighButton?.setTextColor(ContextCompat.getColor(activity!!, R.color.grey_777))
        } else {
            qualityLowButton?.setBackgroundResource(R.drawable.button_switch_white)
            qualityHighButton?.setBackgroundResource(R.drawable.button_switch_orange)
            qualityHighButton?.setTextColor(ContextCompat.getColor(activity!!, R.color.white))
            qualityLowButton?.setTextColor(ContextCompat.getColor(activity!!, R.color.grey_777))
        }
    }

    /**
     * Milliseconds are truncated to whole seconds before formatting; for example, 3,723,500 ms
     * becomes 3723 s and shows as 1:02:03.
     */
    private fun toTime(milliseconds: Long): String {
        return DateUtils.formatElapsedTime(TimeUnit.MILLISECONDS.toSeconds(milliseconds))
    }

    private fun toData(kb: Long): String {
        // kb / 8 is Long division, so the remainder is dropped before the float step. For example,
        // 8,388,608 gives 1,048,576, then 1024.0 mb, which is not below 1024 and prints as 1.00
        // GB, while 4,194,304 prints 512.00 MB.
        val mb = kb / 8 / 1024f
        val gb = mb / 1024f
        return if (mb < 1024) {
            String.format(Locale.getDefault(), "%.2f MB", mb)
        } else {
            String.format(Locale.getDefault(), "%.2f GB", gb)
        }
    }

    override fun onDestroyView() {
        // Unregistered before super so the listener stops writing to views that are being torn
        // down. Each new view registers it again in onViewCreated.
        prefs.unregisterOnSharedPreferenceChangeListener(dataTimeChangeListener)
        super.onDestroyView()
    }
}
