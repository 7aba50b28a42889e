/*
 * Fetches the in-house ad app list and returns it as LiveData. getAllApps returns a new
 * MutableLiveData at once. When a network is active, it picks an endpoint from the current ad
 * style and queues a Retrofit call through WebService. That call's callbacks later set the list,
 * or null. With no network it shows a toast, and the LiveData never receives a value.
 */
package com.belrovio.network

import android.content.Context
import android.net.ConnectivityManager
import android.widget.Toast

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.my.fakeinstapost.MyApplication
import com.my.fakeinstapost.commonlib.MyAdActivity
import com.my.fakeinstapost.network.pojo.AllAppsPojo

import kotlin.LazyThreadSafetyMode

import net.idik.lib.cipher.so.CipherClient

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ApiCall {

    companion object {
        /**
         * The single instance is created on first access, and NONE mode takes no lock for this.
         */
        val instance: ApiCall by lazy(mode = LazyThreadSafetyMode.NONE) {
            ApiCall()
        }
    }

    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // This is true whenever the system reports any active network.
        return connectivityManager.activeNetworkInfo != null
    }


    fun getAllApps(): LiveData<List<AllAppsPojo>?> {
        return MutableLiveData<List<AllAppsPojo>?>().also {
            if (isNetworkAvailable(MyApplication.instance())) {
                // The list endpoint depends on the current ad style
                val url = when (MyAdActivity.adStyle) {
                    MyAdActivity.Companion.ADSTYLE.STYLE1 -> CipherClient.getCommonInHouseAdDomain() + "topapps1"
                    MyAdActivity.Companion.ADSTYLE.STYLE2 -> CipherClient.getCommonInHouseAdDomain() + "topapps2"
                    MyAdActivity.Companion.ADSTYLE.STYLE3 -> CipherClient.getCommonInHouseAdDomain() + "topapps3"
                    MyAdActivity.Companion.ADSTYLE.STYLE4 -> CipherClient.getCommonInHouseAdDomain() + "topapps4"
                    MyAdActivity.Companion.ADSTYLE.STYLE5 -> CipherClient.getCommonInHouseAdDomain() + "topapps5"
                    else -> CipherClient.getCommonInHouseAdDomain() + "topapps1"
                }
                // The full URL is passed through @Url, so WebService's base URL plays no part in
                // this request.
                WebService.instance.service.getAllApps(url)
                    .enqueue(object : Callback<List<AllAppsPojo>?> {
                        override fun onResponse(
                            call: Call<List<AllAppsPojo>?>,
                            response: Response<List<AllAppsPojo>?>
                        ) {
                            // On Android, Retrofit runs this callback on the main thread, which
                            // setting value requires. body() is null for a non-2xx response, so
                            // observers must handle null as well as a list.
                            it.value = response.body()
                        }

                        override fun onFailure(call: Call<List<AllAppsPojo>?>, t: Throwable) {
                            // Connection errors and errors while reading or converting the
                            // response also arrive as null.
                            it.value = null
                        }

                    })
            } else {
                Toast.makeText(
                    MyApplication.instance(),
                    "Please Check Your Internet",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}
