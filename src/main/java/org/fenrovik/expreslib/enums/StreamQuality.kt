/*
 * Pairs each supported bitrate with the URL of its audio stream.
 */
package org.fenrovik.expreslib.enums

enum class StreamQuality(val quality: Int, val url: String) {
    STREAM_64(64, "http://stream.radio.example:8000/64.mp3"),
    STREAM_128(128, "http://stream.radio.example:8000/128.mp3");

    companion object {
        /**
         * Any value other than 64, for example 96 or 0, falls back to STREAM_128.
         */
        fun getByQuality(quality: Int) = when (quality) {
            STREAM_64.quality -> STREAM_64
            else -> STREAM_128
        }
    }
}
