package org.fenrovik.expres.utils

object YoutubeUtils {

    /**
     * ytUrl = https://www.youtube.com/watch?v=VIDEO_ID
     *
     * youtubeId = VIDEO_ID, or empty string if no video id
     */
    fun parseYoutubeId(ytUrl: String?) : String {
        if (ytUrl == null) return ""
        val parts = ytUrl.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        var youtubeId: String? = null
        // the last matching segment wins
        for (part in parts) {
            if (part.startsWith("watch?v=")) {
                youtubeId = part.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().getOrNull(1)
            }
        }
        // Gives "" when no segment has a value after "=".
        return youtubeId?.notEmpty() ?: ""
    }

    private fun String.notEmpty(): String? {
        return takeIf { it.isNotEmpty() }
    }
}
