package com.meldabex.moodly.data.model

import com.google.gson.annotations.SerializedName

/** A voice a chat can speak with: a system voice, or one of the user's ("cloned"). */
data class VoiceOption(
    val id: String = "",
    val name: String = "",
    val gender: String? = null,
    @SerializedName("preview_url") val previewUrl: String? = null,
    val source: String = "system",
    @SerializedName("preview_text") val previewText: String? = null
)
