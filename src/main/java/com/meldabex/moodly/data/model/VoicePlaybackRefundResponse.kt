package com.meldabex.moodly.data.model

import com.google.gson.annotations.SerializedName

data class VoicePlaybackRefundResponse(
    val refunded: Boolean = false,
    @SerializedName("candy_refunded") val candyRefunded: Int = 0,
    val balance: Int = 0
)
