package com.meldabex.moodly.data.model

data class VoiceCallMockSessionRequest(
    val client_capabilities: String
)
