/*
 * Implemented by the host activity, which SettingsTitlesFragment calls on each accepted alarm
 * click.
 */
package org.fenrovik.expres.interfaces

interface OnAlarmSelectedListener {
    fun onAlarmSelected()
}
