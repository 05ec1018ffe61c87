package com.meldabex.moodly.data.model

import com.google.gson.annotations.SerializedName

/** A membership plan; id is its tier ("monthly", "quarterly", "yearly"). */
data class MembershipPlan(
    val id: String = "",
    val name: String = "",
    @SerializedName("price_cents") val priceCents: Int = 0,
    @SerializedName("duration_days") val durationDays: Int = 0,
    @SerializedName("auto_renew") val autoRenew: Boolean = false,
    val description: String = ""
)

data class MembershipPlansResponse(
    val plans: List<MembershipPlan> = emptyList()
)

data class MembershipOrderRequest(
    @SerializedName("plan_id") val planId: String,
    @SerializedName("pay_method") val payMethod: String,
    val source: String
)

data class MembershipOrderResponse(
    @SerializedName("order_id") val orderId: String = "",
    val status: String = "",
    @SerializedName("amount_cents") val amountCents: Int = 0
)
