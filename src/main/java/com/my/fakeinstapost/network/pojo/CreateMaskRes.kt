/*
 * Gson model for a mask creation reply; fields the JSON omits keep their defaults of false, false
 * and an empty string.
 */
package com.my.fakeinstapost.network.pojo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CreateMaskRes {

    @Expose
    @SerializedName("sourceCached")
    var isSourceCached: Boolean=false

    @Expose
    @SerializedName("success")
    var success: Boolean=false

    @Expose
    @SerializedName("errorMessage")
    var errorMessage: String=""


}
