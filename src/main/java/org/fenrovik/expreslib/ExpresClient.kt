package org.fenrovik.expreslib

import android.os.Handler
import android.os.Looper
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Builds the web API service. A null client makes a default OkHttpClient. Dates in the JSON use
 * Config.JSON_DATE_FORMAT in the API's zone, Config.TIMEZONE. Callbacks of enqueued calls run on
 * the main thread, since they update views.
 */
class ExpresClient(client: OkHttpClient?) {

    private val mainThread = Handler(Looper.getMainLooper())

    private val dates = JsonDeserializer<Date> { json, _, _ ->
        SimpleDateFormat(Config.JSON_DATE_FORMAT, Locale.US).apply { timeZone = TimeZone.getTimeZone(Config.TIMEZONE) }.parse(json.asString)
    }

    val service: ExpresService = Retrofit.Builder()
        .baseUrl(Config.EXPRES_URL)
        .client(client ?: OkHttpClient())
        .callbackExecutor { mainThread.post(it) }
        .addConverterFactory(GsonConverterFactory.create(GsonBuilder().registerTypeAdapter(Date::class.java, dates).create()))
        .build()
        .create(ExpresService::class.java)
}
