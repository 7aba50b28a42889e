/*
 * Builds the Retrofit service for the app-list request, once, in a lazily created singleton. The
 * constructor calls init. init creates a Retrofit instance with the shared OkHttpClient and a Gson
 * converter, and stores the generated IRetrofitService that service returns.
 */
package com.belrovio.network

import kotlin.LazyThreadSafetyMode

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class WebService() {

    /**
     * This is assigned during construction, so reading service never finds it unset.
     */
    private lateinit var iRetrofitService: IRetrofitService

    init {
        // Placeholder base URL; requests pass their full URL via @Url
        init("https://www.google.com/")
    }

    companion object {
        val instance: WebService by lazy(mode = LazyThreadSafetyMode.NONE) {
            WebService()
        }
    }

    private fun init(baseUrl: String) {
        iRetrofitService = createRetrofit(baseUrl).create(IRetrofitService::class.java)
    }

    private fun createRetrofit(baseUrl: String): Retrofit {
        val httpClient = HttpClientController.instance.httpClient
        return Retrofit.Builder().baseUrl(baseUrl).client(httpClient)
            .addConverterFactory(GsonConverterFactory.create()).build()
    }

    val service: IRetrofitService
        get() = iRetrofitService
}
