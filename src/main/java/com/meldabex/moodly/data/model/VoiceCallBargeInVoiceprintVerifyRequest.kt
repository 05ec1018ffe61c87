package com.meldabex.moodly.data.model

/** The short recording made while the character was speaking, to check that it is the user talking. */
data class VoiceCallBargeInVoiceprintVerifyRequest(
    val audio_b64: String?,
    val mime_type: String?,
    val duration_seconds: Double,
    val client_capabilities: String
)
