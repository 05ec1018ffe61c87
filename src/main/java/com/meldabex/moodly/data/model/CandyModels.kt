package com.meldabex.moodly.data.model

import com.google.gson.annotations.SerializedName

/** A candy, voice-card or membership package; firstRechargeBonus is added only on the first recharge. */
data class CandyPackage(
    val id: String = "",
    val title: String = "",
    @SerializedName("first_recharge_bonus") val firstRechargeBonus: Int = 0,
    @SerializedName("price_cents") val priceCents: Int = 0
)

data class CandyBalanceResponse(
    val balance: Int = 0,
    @SerializedName("voice_call_seconds") val voiceCallSeconds: Int = 0
)

data class OrderRequest(
    @SerializedName("package_id") val packageId: String,
    @SerializedName("pay_method") val payMethod: String,
    val source: String
)

data class OrderResponse(@SerializedName("order_id") val orderId: String = "", val status: String = "")

data class CandyRewardResponse(
    @SerializedName("checked_in_today") val checkedInToday: Boolean = false,
    val reward: Int = 0,
    val balance: Int = 0
)

/** status: "todo", "done" (reward claimable) or "claimed". */
data class CandyTask(val id: String = "", val title: String = "", val reward: Int = 0, val status: String = "")

/** An activity entry of the task center, opened in the web view. */
data class TaskActivity(val id: String = "", val title: String = "", val url: String = "")

data class TaskListResponse(
    val tasks: List<CandyTask> = emptyList(),
    val activities: List<TaskActivity> = emptyList()
)

data class InviteCode(val code: String = "", @SerializedName("bound_code") val boundCode: String? = null)
