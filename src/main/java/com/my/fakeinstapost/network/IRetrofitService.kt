/*
 * Declares three multipart POST calls that take their full target URL at call time via @Url; the
 * mask calls send text parts and return the raw body, while the upload sends one file part parsed
 * as UploadRes.
 */
package com.my.fakeinstapost.network

import com.my.fakeinstapost.network.pojo.UploadRes
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Url

interface IRetrofitService {

    @Multipart
    @POST
    fun removeMask(
        @Url url: String,
        @Part("userId") userId: RequestBody
    ): Call<ResponseBody>


    @Multipart
    @POST
    fun createMask(
        @Url url: String,
        @Part("userId") userId: RequestBody,
        @Part("version") version: RequestBody,
        @Part("isPro") isPro: RequestBody
    ): Call<ResponseBody>

    @Multipart
    @POST
    fun uploadImage(@Url url: String, @Part image: MultipartBody.Part): Call<UploadRes>


}
