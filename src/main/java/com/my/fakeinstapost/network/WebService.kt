/*
 * Builds one Retrofit implementation of IRetrofitService on the shared OkHttp client with Gson
 * parsing, exposed through a lazy singleton. The init block fills the lateinit field during
 * construction, so service is set before any caller can read it.
 */
package com.my.fakeinstapost.network

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class WebService {
    private lateinit var iRetrofitService: IRetrofitService

    val service: IRetrofitService
        get() = iRetrofitService

    init {

        // Placeholder base URL; requests pass their full URL via @Url
        init("https://www.google.com/")
    }

    private fun init(baseUrl: String) {
        val retrofit = createRetrofit(baseUrl)

        iRetrofitService = retrofit.create(IRetrofitService::class.java)
    }

    private fun createRetrofit(baseUrl: String): Retrofit {
        // Reusing the shared client gives every call the same timeouts and connection pool.
        val okHttpClient = HttpClientController.instance.httpClient

        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    companion object {
        val instance:WebService by lazy (mode= LazyThreadSafetyMode.NONE){ WebService() }
    }

}
