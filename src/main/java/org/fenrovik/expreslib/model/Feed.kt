/*
 * Feed item that Gson fills from the JSON keys named in each annotation. Every field defaults to
 * null, so missing keys leave nulls.
 */
package org.fenrovik.expreslib.model

import com.google.gson.annotations.SerializedName
import java.util.Date

data class Feed(
    @SerializedName("title")
    val title: String? = null,
    @SerializedName("excerpt")
    val excerpt: String? = null,
    @SerializedName("content")
    val content: String? = null,
    @SerializedName("date")
    val date: Date? = null,
    @SerializedName("url")
    val url: String? = null,
    @SerializedName("amphtml")
    val amphtml: String? = null,
    @SerializedName("images")
    val images: List<Image>? = null
)
