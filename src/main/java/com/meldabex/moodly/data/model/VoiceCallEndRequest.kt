package com.meldabex.moodly.data.model

import com.google.gson.annotations.SerializedName

data class VoiceCallEndRequest(
    @SerializedName("end_reason") val endReason: String?
)
