package com.meldabex.moodly.data.model

/** Asks the character to speak up while the user is silent; stage tells how long the silence lasts. */
data class VoiceCallIdleTurnRequest(
    val stage: String?,
    val client_capabilities: String
)
