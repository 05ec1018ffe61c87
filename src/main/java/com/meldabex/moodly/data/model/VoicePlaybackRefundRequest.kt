package com.meldabex.moodly.data.model

import com.google.gson.annotations.SerializedName

data class VoicePlaybackRefundRequest(
    @SerializedName("playback_id") val playbackId: String?,
    val reason: String?
)
