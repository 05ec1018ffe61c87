package com.meldabex.moodly.data.model

import com.google.gson.annotations.SerializedName

/** One of the user's own (cloned) voices; only a "ready" one can be used. */
data class MyVoiceItem(
    val id: String = "",
    val name: String = "",
    val provider: String? = null,
    val status: String = "",
    val gender: String? = null,
    @SerializedName("preview_url") val previewUrl: String? = null,
    @SerializedName("sample_text") val sampleText: String? = null
)
