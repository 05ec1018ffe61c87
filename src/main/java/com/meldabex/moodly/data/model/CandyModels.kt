package com.meldabex.moodly.data.model

import com.google.gson.annotations.SerializedName

/** GET api/candy/balance. */
data class CandyBalanceResponse(
    val balance: Int = 0,
    @SerializedName("voice_call_seconds") val voiceCallSeconds: Int = 0
)

/** A voice-card package (unlocks voices of the voice library for a number of days). */
data class VoiceCardPackage(
    val id: String = "",
    val title: String = "",
    val description: String = "",
    @SerializedName("duration_days") val durationDays: Int = 0,
    @SerializedName("price_cents") val priceCents: Int = 0
)

data class VoiceCardPackagesResponse(
    val packages: List<VoiceCardPackage> = emptyList()
)

data class CandyOrderRequest(
    @SerializedName("package_id") val packageId: String,
    @SerializedName("pay_method") val payMethod: String,
    val source: String
)

/** A created order. It stays "unpaid" until the payment completes. */
data class CandyOrderResponse(
    @SerializedName("order_id") val orderId: String = "",
    val status: String = "",
    @SerializedName("amount_cents") val amountCents: Int = 0
)

data class CheckInStatusResponse(
    @SerializedName("checked_in_today") val checkedInToday: Boolean = false,
    val reward: Int = 0,
    @SerializedName("total_days") val totalDays: Int = 0
)

data class CheckInResponse(
    val reward: Int = 0,
    val balance: Int = 0,
    @SerializedName("total_days") val totalDays: Int = 0
)

/** A task of the task center. status: "todo", "done" (reward claimable) or "claimed". */
data class CandyTask(
    val id: String = "",
    val title: String = "",
    val description: String = "",
    val reward: Int = 0,
    val status: String = ""
)

/** An activity entry of the task center, opened in the web view. */
data class TaskActivity(
    val id: String = "",
    val title: String = "",
    val url: String = ""
)

data class TaskListResponse(
    val tasks: List<CandyTask> = emptyList(),
    val activities: List<TaskActivity> = emptyList()
)

data class TaskClaimResponse(
    val reward: Int = 0,
    val balance: Int = 0
)

data class InviteCodeResponse(
    val code: String = "",
    @SerializedName("bound_code") val boundCode: String? = null
)

data class BindInviteCodeRequest(
    val code: String
)
