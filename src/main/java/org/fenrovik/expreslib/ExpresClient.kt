package org.fenrovik.expreslib

import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the web API service. A null client makes a default OkHttpClient. Dates in the JSON use
 * Config.JSON_DATE_FORMAT.
 */
class ExpresClient(client: OkHttpClient?) {

    val service: ExpresService = Retrofit.Builder()
        .baseUrl(Config.EXPRES_URL)
        .client(client ?: OkHttpClient())
        .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setDateFormat(Config.JSON_DATE_FORMAT).create()))
        .build()
        .create(ExpresService::class.java)
}
