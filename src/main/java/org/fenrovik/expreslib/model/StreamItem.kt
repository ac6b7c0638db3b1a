/*
 * Holds one stream entry as read by Gson. Each annotated property takes its value from the JSON
 * key named in its SerializedName, and Serializable lets the whole object be written with Java
 * serialization.
 */
package org.fenrovik.expreslib.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.Date

/**
 * id, likedTime and liked have no annotation, so Gson matches them by property name; they are var
 * so they can be set after parsing.
 */
data class StreamItem(
        var id: Long? = null,
        @SerializedName("song")
        val song: String,
        @SerializedName("interpret")
        val interpret: String,
        @SerializedName("thumb")
        val thumbUrl: String? = null,
        @SerializedName("thumb_default")
        val thumbDefault: String? = null,
        @SerializedName("thumb_medium")
        val thumbMedium: String? = null,
        @SerializedName("thumb_high")
        val thumbHigh: String? = null,
        @SerializedName("thumb_standard")
        val thumbStandard: String? = null,
        @SerializedName("thumb_maxres")
        val thumbMaxres: String? = null,
        @SerializedName("youtube")
        val youtube: String? = null,
        @SerializedName("music")
        val isMusic: Boolean? = null,
        @SerializedName("time")
        val time: String? = null,
        @SerializedName("token")
        val token: String? = null,
        var likedTime: Date? = null,
        var liked: Boolean? = null
) : Serializable
