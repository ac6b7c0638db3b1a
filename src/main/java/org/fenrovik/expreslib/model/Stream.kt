/*
 * Stream status holding the current item and the items under the lasts key, both nullable.
 */
package org.fenrovik.expreslib.model

import com.google.gson.annotations.SerializedName

data class Stream(
    @SerializedName("current")
    val current: StreamItem?,
    @SerializedName("lasts")
    val lasts: List<StreamItem>?
)
