package com.meldabex.moodly.data.model

import com.google.gson.annotations.SerializedName

/** A paid voice playback: the media it unlocked and the playback id a refund names. */
data class VoicePlaybackChargeResponse(
    @SerializedName("media_url") val mediaUrl: String? = null,
    @SerializedName("mime_type") val mimeType: String? = null,
    @SerializedName("audio_duration_seconds") val audioDurationSeconds: Double? = null,
    @SerializedName("playback_id") val playbackId: String? = null,
    @SerializedName("candy_charged") val candyCharged: Int = 0,
    val balance: Int = 0
)

/** The message with the unlocked media: it is no longer locked and keeps the playback id for a refund. */
fun Message.copyWithVoicePlayback(response: VoicePlaybackChargeResponse): Message =
    copy(
        mediaUrl = response.mediaUrl?.takeIf { it.isNotBlank() } ?: mediaUrl,
        extra = extra + listOfNotNull(
            "locked" to false,
            response.mimeType?.let { "mime_type" to it },
            response.audioDurationSeconds?.let { "duration_seconds" to it },
            response.playbackId?.let { "playback_id" to it }
        )
    )
