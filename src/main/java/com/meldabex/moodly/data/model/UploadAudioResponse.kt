package com.meldabex.moodly.data.model

import com.google.gson.annotations.SerializedName

/** The stored voice file of POST api/chat/audio: where it is served and how long it lasts. */
data class UploadAudioResponse(
    val url: String = "",
    @SerializedName("media_id") val mediaId: String = "",
    @SerializedName("duration_seconds") val durationSeconds: Double? = null
)
