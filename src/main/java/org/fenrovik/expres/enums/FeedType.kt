package org.fenrovik.expres.enums

/**
 * Feed sources. Reordering changes each constant's ordinal.
 */
enum class FeedType {
    FEED_EXPRES,
    FEED_SUTAZE,
    FEED_FACEBOOK,
    FEED_TWITTER,
    FEED_INSTAGRAM,
    FEED_YOUTUBE
}
