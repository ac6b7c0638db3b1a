/*
 * Image entry with a required url and optional pixel dimensions, read by Gson from JSON.
 */
package org.fenrovik.expreslib.model

import com.google.gson.annotations.SerializedName

data class Image(
    @SerializedName("url")
    var url: String,
    @SerializedName("width")
    var width: Int? = null,
    @SerializedName("height")
    var height: Int? = null
)
