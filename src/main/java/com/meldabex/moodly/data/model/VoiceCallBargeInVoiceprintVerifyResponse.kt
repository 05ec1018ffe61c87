package com.meldabex.moodly.data.model

data class VoiceCallBargeInVoiceprintVerifyResponse(
    val verified: Boolean = false,
    val reason: String? = null
)
