package com.meldabex.moodly.data.model

import com.google.gson.annotations.SerializedName

/**
 * One candy top-up package. firstRechargeBonus is added on top only while the user has never
 * recharged (CandyPackagesResponse.isFirstRecharge).
 */
data class CandyPackage(
    val id: String = "",
    val title: String = "",
    @SerializedName("candy_amount") val candyAmount: Int = 0,
    @SerializedName("bonus_amount") val bonusAmount: Int = 0,
    @SerializedName("first_recharge_bonus") val firstRechargeBonus: Int = 0,
    @SerializedName("price_cents") val priceCents: Int = 0
)
