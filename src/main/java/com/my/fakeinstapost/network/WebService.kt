package com.my.fakeinstapost.network

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class WebService {
    private lateinit var iRetrofitService: IRetrofitService

    val service: IRetrofitService
        get() = iRetrofitService

    init {

        // Placeholder base URL; requests pass their full URL via @Url
        val IMAGE_TO_3D_URL = "https://www.google.com/"

        init(IMAGE_TO_3D_URL)
    }

    private fun init(IMAGE_TO_3D_URL: String) {
        val retrofit = createRetrofit(IMAGE_TO_3D_URL)

        iRetrofitService = retrofit.create(IRetrofitService::class.java)
    }

    private fun createRetrofit(BASE_URL: String): Retrofit {
        val okHttpClient = HttpClientController.instance.httpClient

        return Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    companion object {
        /**
         * Not synchronized, so concurrent first access may create more than one WebService.
         */
        val instance:WebService by lazy (mode= LazyThreadSafetyMode.NONE){ WebService() }
    }

}
