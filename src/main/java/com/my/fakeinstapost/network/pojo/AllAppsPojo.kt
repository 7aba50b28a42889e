/*
 * Gson model for one app list entry, plus a rating generated in the constructor for each new
 * object.
 */
package com.my.fakeinstapost.network.pojo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.random.Random

class AllAppsPojo {
    @Expose
    @SerializedName("name")
    var name: String=""

    @Expose
    @SerializedName("id")
    var id: String=""

    @Expose
    @SerializedName("icon")
    var icon: String=""

    @Expose
    @SerializedName("showontop")
    var showontop: Int=50

    // Random rating between 4.4 and 4.9, rounded up to one decimal, fixed per instance
    val rating: Double

    init {
        val value = Random.nextDouble(4.4, 4.9)
        // Going through toString keeps the printed decimal digits rather than the double's exact
        // binary value.
        val bigDecimal = BigDecimal(value.toString())
        // UP rounds away from zero, so 4.41 gives 4.5 and 4.89 gives 4.9; only an exact 4.4 stays
        // 4.4.
        rating = bigDecimal.setScale(1, RoundingMode.UP).toDouble()
    }
}
