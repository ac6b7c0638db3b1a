/*
 * Kinds of network connection, each flagging whether network access is available.
 */
package org.fenrovik.expreslib.enums

enum class ConnectionType (val isNetAvailable: Boolean) {

    CELLULAR(true),
    WIFI(true),
    /**
     * An unknown connection type still counts as available.
     */
    UNKNOWN(true),
    DISCONNECTED(false)
}
