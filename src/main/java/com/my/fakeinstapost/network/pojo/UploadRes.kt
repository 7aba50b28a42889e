/*
 * Gson model parsed from uploadImage replies; userId stays null when absent, while the other
 * fields default to false or empty strings.
 */
package com.my.fakeinstapost.network.pojo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UploadRes {

    @Expose
    @SerializedName("success")
    var success: Boolean = false

    @Expose
    @SerializedName("userId")
    var userId: String? = null

    @Expose
    @SerializedName("contentType")
    var contentType: String=""

    @Expose
    @SerializedName("errorMessage")
    var errorMessage: String=""

}
