package com.meldabex.moodly.data.model

import com.google.gson.annotations.SerializedName

/** The character's answer to a turn (or an idle turn): its text and, when speech was made, its audio. */
data class VoiceCallTurnResponse(
    @SerializedName("turn_id") val turnId: String = "",
    @SerializedName("user_text") val userText: String? = null,
    @SerializedName("reply_text") val replyText: String = "",
    @SerializedName("assistant_message_id") val assistantMessageId: String? = null,
    @SerializedName("audio_url") val audioUrl: String? = null,
    @SerializedName("mime_type") val mimeType: String? = null,
    @SerializedName("remaining_seconds") val remainingSeconds: Int? = null
)
