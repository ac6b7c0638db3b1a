package org.fenrovik.expreslib

import android.os.Handler
import android.os.Looper
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the web API service. A null client makes a default OkHttpClient. Dates in the JSON use
 * Config.JSON_DATE_FORMAT. Callbacks of enqueued calls run on the main thread, since they update
 * views.
 */
class ExpresClient(client: OkHttpClient?) {

    private val mainThread = Handler(Looper.getMainLooper())

    val service: ExpresService = Retrofit.Builder()
        .baseUrl(Config.EXPRES_URL)
        .client(client ?: OkHttpClient())
        .callbackExecutor { mainThread.post(it) }
        .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setDateFormat(Config.JSON_DATE_FORMAT).create()))
        .build()
        .create(ExpresService::class.java)
}
