/*
 * Runs downloadAlarm for a SettingsAlarmFragment only once both external-storage permissions are
 * held. Without them, the check stores a pending request in a file-level slot. It then either
 * passes that request to showRationaleForExternalStorage or asks the system directly. The
 * fragment's permission callback must forward its result here, which grants the pending request or
 * reports the denial, then empties the slot.
 */
@file:JvmName("SettingsAlarmFragmentPermissionsDispatcher")

package org.fenrovik.expres.fragment

import org.fenrovik.expreslib.model.Alarm

import permissions.dispatcher.GrantableRequest
import permissions.dispatcher.PermissionUtils

/**
 * One slot is shared by every fragment instance, so a second check made before a result arrives
 * overwrites the first pending request.
 */
private var PENDING_DOWNLOADALARM: GrantableRequest? = null

internal const val REQUEST_DOWNLOADALARM = 0

internal val PERMISSION_DOWNLOADALARM = arrayOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")

fun SettingsAlarmFragment.downloadAlarmWithPermissionCheck(alarm: Alarm) {
    val context = requireActivity()
    if (PermissionUtils.hasSelfPermissions(context, *PERMISSION_DOWNLOADALARM)) {
        downloadAlarm(alarm)
    } else {
        PENDING_DOWNLOADALARM = SettingsAlarmFragmentDownloadAlarmPermissionRequest(this, alarm)
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_DOWNLOADALARM)) {
            PENDING_DOWNLOADALARM?.let {
                showRationaleForExternalStorage(it)
            }
        } else {
            requestPermissions(PERMISSION_DOWNLOADALARM, REQUEST_DOWNLOADALARM)
        }
    }
}

fun SettingsAlarmFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_DOWNLOADALARM -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                PENDING_DOWNLOADALARM?.grant()
            } else {
                // After a denial, if no rationale would be shown any more, the denial is treated
                // as permanent.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_DOWNLOADALARM)) {
                    onPermissionsPermanentlyDenied()
                } else {
                    onPermissionsDenied()
                }
            }
            PENDING_DOWNLOADALARM = null
        }
    }
}
