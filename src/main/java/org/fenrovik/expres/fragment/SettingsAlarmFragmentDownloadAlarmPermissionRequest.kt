/*
 * Holds a pending permission request for one alarm, keeping only a weak reference to the fragment.
 * proceed asks the system for permissions, cancel reports denial, and grant starts the download.
 */
package org.fenrovik.expres.fragment

import java.lang.ref.WeakReference

import org.fenrovik.expreslib.model.Alarm

import permissions.dispatcher.GrantableRequest

internal class SettingsAlarmFragmentDownloadAlarmPermissionRequest(target: SettingsAlarmFragment, private val alarm: Alarm) : GrantableRequest {
    private val weakTarget: WeakReference<SettingsAlarmFragment> = WeakReference(target)

    override fun proceed() {
        // If the fragment has been collected, the call does nothing.
        val target = this.weakTarget.get() ?: return
        target.requestPermissions(PERMISSION_DOWNLOADALARM, REQUEST_DOWNLOADALARM)
    }

    override fun cancel() {
        val target = this.weakTarget.get() ?: return
        target.onPermissionsDenied()
    }

    override fun grant() {
        val target = this.weakTarget.get() ?: return
        target.downloadAlarm(alarm)
    }
}
