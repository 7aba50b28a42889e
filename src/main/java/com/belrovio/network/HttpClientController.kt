/*
 * Holds one OkHttpClient, built when the lazy singleton is first created, with connect, read and
 * write timeouts of 10 seconds each. WebService takes its client from here.
 */
package com.belrovio.network

import java.util.concurrent.TimeUnit

import kotlin.LazyThreadSafetyMode

import okhttp3.OkHttpClient

class HttpClientController {

    val httpClient: OkHttpClient

    companion object {

        val instance: HttpClientController by lazy(mode = LazyThreadSafetyMode.NONE) {
            HttpClientController()
        }
    }

    init {
        val builder = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
        httpClient = builder.build()
    }
}
