package org.fenrovik.expres.enums

/**
 * Tells the streaming settings apart from the alarm settings.
 */
enum class SettType {
    Streaming,
    Alarm
}
