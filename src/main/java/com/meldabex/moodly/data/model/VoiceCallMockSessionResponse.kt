package com.meldabex.moodly.data.model

import com.google.gson.annotations.SerializedName

/** A started voice call: its id, the character's greeting and how many seconds the balances cover. */
data class VoiceCallMockSessionResponse(
    @SerializedName("session_id") val sessionId: String = "",
    val greeting: String? = null,
    @SerializedName("remaining_seconds") val remainingSeconds: Int = 0,
    @SerializedName("voice_id") val voiceId: String? = null
)
