/*
 * Builds one shared OkHttp client with a 30-second connect timeout and five-minute read and write
 * timeouts, reached through a lazily created singleton.
 */
package com.my.fakeinstapost.network

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class HttpClientController {

    private val okHttpClient: OkHttpClient

    init {
        val builder = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.MINUTES)
            .writeTimeout(5, TimeUnit.MINUTES)

        okHttpClient = builder.build()
    }

    val httpClient: OkHttpClient
        get() = okHttpClient

    companion object {
        /**
         * NONE mode adds no locking to the first creation.
         */
        val instance:HttpClientController by lazy(mode = LazyThreadSafetyMode.NONE) { HttpClientController() }
    }


}
