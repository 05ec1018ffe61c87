/*
 * Gson-mapped reply with candy packages, the balance and a first-recharge flag, defaulting absent
 * fields.
 */
package com.meldabex.moodly.data.model

import com.google.gson.annotations.SerializedName

data class CandyPackagesResponse(
    val balance: Int = 0,
    @SerializedName("is_first_recharge") val isFirstRecharge: Boolean = false,
    val packages: List<CandyPackage> = emptyList()
)
