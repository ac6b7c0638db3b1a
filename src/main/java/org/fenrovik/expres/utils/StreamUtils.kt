/*
 * Picks a thumbnail URL for a stream item. Smartphones prefer the medium thumbnail and other
 * devices prefer the high one. When the preferred thumbnail is null or empty, it falls back
 * through the other thumbnails in a fixed order.
 */
package org.fenrovik.expres.utils

import android.text.TextUtils

import org.fenrovik.expreslib.model.StreamItem

object StreamUtils {

    var isHideWifiAlertDialog: Boolean = false

    fun getStreamImage(isSmartphone: Boolean, streamItem: StreamItem?): String? {
        // A null item yields an empty string. Every branch returns a non-null string.
        return if (streamItem != null) {
            if (isSmartphone) {
                val standard = streamItem.thumbMedium
                if (standard != null && standard.isNotEmpty()) standard else findAltStreamImage(streamItem)
            } else {
                val high = streamItem.thumbHigh
                if (high != null && high.isNotEmpty()) high else findAltStreamImage(streamItem)
            }
        } else {
            ""
        }
    }

    /**
     * Returns the first non-empty value among high, standard, medium, default and url, or an empty
     * string. For example, an item that has only a default thumbnail gets the default thumbnail on
     * any device.
     */
    private fun findAltStreamImage(streamItem: StreamItem): String {
        return when {
            !TextUtils.isEmpty(streamItem.thumbHigh) -> streamItem.thumbHigh!!
            !TextUtils.isEmpty(streamItem.thumbHigh) -> streamItem.thumbHigh!!
            !TextUtils.isEmpty(streamItem.thumbStandard) -> streamItem.thumbStandard!!
            !TextUtils.isEmpty(streamItem.thumbMedium) -> streamItem.thumbMedium!!
            !TextUtils.isEmpty(streamItem.thumbDefault) -> streamItem.thumbDefault!!
            !TextUtils.isEmpty(streamItem.thumbUrl) -> streamItem.thumbUrl!!
            else -> ""
        }
    }
}
