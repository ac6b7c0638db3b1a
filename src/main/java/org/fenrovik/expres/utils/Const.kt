/*
 * Compile-time constants: one boolean flag per feed title source, and a status base URL that ends
 * with a slash.
 */
package org.fenrovik.expres.utils

object Const {
    const val FEED_TITLE_UPPERCASE_EXPRES = true
    const val FEED_TITLE_UPPERCASE_FB = false
    const val FEED_TITLE_UPPERCASE_YOUTUBE = false
    const val FEED_TITLE_UPPERCASE_TWITTER = false
    const val FEED_TITLE_UPPERCASE_INSTAGRAM = false
    const val FEED_TITLE_UPPERCASE_SUTAZE = true

    const val TWITTER_STATUS_BASE_URL = "https://twitter.com/sample_radio/status/"
}
