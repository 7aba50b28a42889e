/*
 * A Retrofit interface with one GET call, whose whole URL is given by the caller.
 */
package com.belrovio.network

import com.my.fakeinstapost.network.pojo.AllAppsPojo

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url

interface IRetrofitService {

    @GET
    fun getAllApps(@Url url: String): Call<List<AllAppsPojo>>


}
