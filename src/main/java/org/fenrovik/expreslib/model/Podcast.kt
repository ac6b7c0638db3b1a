/*
 * Podcast metadata in which image and podcast are string-keyed maps, and only podcast may not be
 * null.
 */
package org.fenrovik.expreslib.model

import java.util.Date

data class Podcast(
    val title: String?,
    val image: Map<String, String>?,
    val feed: String?,
    val link: String?,
    val count: Int?,
    val modified: Date?,
    val podcast: Map<String, String>
)
