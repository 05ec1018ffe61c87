package com.meldabex.moodly.data.model

import com.google.gson.annotations.SerializedName

/** What an ended call cost: the seconds charged, from the call seconds balance or from candy. */
data class VoiceCallEndResponse(
    @SerializedName("duration_seconds") val durationSeconds: Int = 0,
    @SerializedName("charged_seconds") val chargedSeconds: Int = 0,
    @SerializedName("candy_charged") val candyCharged: Int = 0,
    @SerializedName("balance_seconds") val balanceSeconds: Int = 0,
    @SerializedName("payment_source") val paymentSource: String? = null,
    @SerializedName("event_id") val eventId: String? = null
)
