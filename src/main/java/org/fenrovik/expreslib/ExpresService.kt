/*
 * Declares the Retrofit calls, and each returns a Call that the caller must execute or enqueue.
 * Every URL comes from Config as an absolute address, which Retrofit uses in place of its base
 * URL.
 */
package org.fenrovik.expreslib

import org.fenrovik.expreslib.model.Alarm
import org.fenrovik.expreslib.model.Feed
import org.fenrovik.expreslib.model.Podcast
import org.fenrovik.expreslib.model.Stream

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ExpresService {

    @GET(Config.ALARM_URL)
    fun getAlarms(): Call<List<Alarm>>

    @GET(Config.EXPRES_URL + Config.FEED_EXPRES)
    fun getFeedExpres(@Query("count") count: Int, @Query("page") page: Int): Call<List<Feed>>

    @GET(Config.EXPRES_URL + Config.FEED_SUTAZE)
    fun getFeedSutaze(@Query("count") count: Int, @Query("page") page: Int): Call<List<Feed>>

    @GET(Config.PODCAST_EXPRES_FEEDS)
    fun getPodcasts(): Call<List<Podcast>>

    /**
     * Sends song, interpret and action as query parameters, with no request body.
     */
    @POST(Config.EXPRES_URL + Config.TRACK_VOTING_URL)
    fun likeStreamItem(
            @Query("song") song: String,
            @Query("interpret") interpret: String,
            @Query("action") action: String): Call<Unit>

    @GET(Config.EXPRES_URL + Config.STREAM_PLAYLIST)
    fun getStream(): Call<Stream>
}
