package com.meldabex.moodly.data.model

import com.google.gson.annotations.SerializedName

/** One voice with the roles that speak with it (GET api/voices/{voiceId}). */
data class VoiceDetail(
    val id: String = "",
    val name: String = "",
    val gender: String? = null,
    val source: String = "system",
    val status: String = "ready",
    @SerializedName("preview_url") val previewUrl: String? = null,
    @SerializedName("preview_text") val previewText: String? = null,
    val roles: List<VoiceRole> = emptyList()
)

data class VoiceRole(
    val id: String = "",
    val name: String = "",
    @SerializedName("avatar_url") val avatarUrl: String? = null
)
