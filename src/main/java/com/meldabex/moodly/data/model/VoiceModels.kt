/*
 * Request and response bodies for per-chat settings, voice lists, audio upload, paid voice
 * playback and refunds, and the voice call. The call covers session, turns, idle turns, barge-in
 * voiceprint check and end. Fields with SerializedName map snake_case keys; the others are already
 * in snake_case, so Gson uses the property name as the key. A playback charge is merged into its
 * message by copyWithVoicePlayback, and the playback id that merge records can later go back in a
 * refund request.
 */
package com.meldabex.moodly.data.model

import com.google.gson.annotations.SerializedName
import okhttp3.ResponseBody

/**
 * Every setting is nullable, so a setting the server leaves out reads null rather than a default.
 */
data class ChatSettingsResponse(
    @SerializedName("voice_id") val voiceId: String? = null,
    @SerializedName("voice_frequency") val voiceFrequency: String? = null,
    @SerializedName("image_view_mode") val imageViewMode: String? = null,
    @SerializedName("reply_mode") val replyMode: String? = null,
    @SerializedName("sticker_frequency") val stickerFrequency: String? = null,
    @SerializedName("poke_receive_suffix") val pokeReceiveSuffix: String? = null,
    @SerializedName("poke_send_suffix") val pokeSendSuffix: String? = null,
    @SerializedName("chat_background") val chatBackground: String? = null
)

data class MyVoiceItem(
    val id: String = "",
    val name: String = "",
    val provider: String? = null,
    val status: String = "",
    val gender: String? = null,
    @SerializedName("preview_url") val previewUrl: String? = null,
    @SerializedName("sample_text") val sampleText: String? = null
)

/**
 * source is "system" when the key is absent; name and id default to empty strings.
 */
data class VoiceOption(
    val id: String = "",
    val name: String = "",
    val gender: String? = null,
    @SerializedName("preview_url") val previewUrl: String? = null,
    val source: String = "system",
    @SerializedName("preview_text") val previewText: String? = null
)

data class VoiceDetail(
    val id: String = "",
    val name: String = "",
    @SerializedName("preview_url") val previewUrl: String? = null,
    @SerializedName("preview_text") val previewText: String? = null,
    val roles: List<VoiceRole> = emptyList()
)

data class VoiceRole(val id: String = "", val name: String = "")

/**
 * durationSeconds stays null when omitted, while url and mediaId default to "".
 */
data class UploadAudioResponse(
    val url: String = "",
    @SerializedName("media_id") val mediaId: String = "",
    @SerializedName("duration_seconds") val durationSeconds: Double? = null
)

/**
 * Feeds copyWithVoicePlayback. A null field adds no extra key, "locked" is always set false, and
 * later pairs replace existing keys. Example: extra {"locked": true, "cost": 5} with only mimeType
 * "audio/mpeg" set becomes {"locked": false, "cost": 5, "mime_type": "audio/mpeg"}. A blank
 * mediaUrl keeps the message's old URL.
 */
data class VoicePlaybackChargeResponse(
    @SerializedName("media_url") val mediaUrl: String? = null,
    @SerializedName("mime_type") val mimeType: String? = null,
    @SerializedName("audio_duration_seconds") val audioDurationSeconds: Double? = null,
    @SerializedName("playback_id") val playbackId: String? = null,
    val balance: Int = 0
)

/** The message with the unlocked media: no longer locked, and keeping the playback id for a refund. */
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

/**
 * playbackId is the value copyWithVoicePlayback stored under extra "playback_id".
 */
data class VoicePlaybackRefundRequest(@SerializedName("playback_id") val playbackId: String?, val reason: String?)

/**
 * The class has no properties, so nothing from the refund answer's body is read into it.
 */
class VoicePlaybackRefundResponse

data class VoiceCallMockSessionRequest(val client_capabilities: String)

data class VoiceCallMockSessionResponse(@SerializedName("session_id") val sessionId: String = "", val greeting: String? = null)

/**
 * Only client_capabilities has no default. playback_mode defaults to "full", and every other field
 * defaults to null.
 */
data class VoiceCallTurnRequest(
    val text: String? = null,
    val audio_b64: String? = null,
    val mime_type: String? = null,
    val format: String? = null,
    val duration_s: Double? = null,
    val audio_duration_seconds: Double? = null,
    val client_turn_id: String? = null,
    val interrupted_assistant_message_id: String? = null,
    val interrupted_played_text: String? = null,
    val interrupted_played_char_count: Int? = null,
    val interrupted_played_segment_count: Int? = null,
    val barge_in_confirmed: Boolean? = null,
    val barge_in_strong_short: Boolean? = null,
    val local_speech_ms: Int? = null,
    val local_speech_frames: Int? = null,
    val local_vad_speech_frames: Int? = null,
    val local_max_amplitude: Int? = null,
    val local_rms_amplitude: Double? = null,
    val local_active_ratio: Double? = null,
    val client_capabilities: String,
    val playback_mode: String = "full"
)

/** A turn's answer as JSON; the call screen takes the streamed form. */
class VoiceCallTurnResponse

/** A spoken reply: [body] is the unread audio (its reader closes it); [asrText] is what the server heard. */
class VoiceCallAudioStreamResponse(
    val body: ResponseBody,
    val spokenText: String,
    val mimeType: String?,
    val transport: String?,
    val assistantMessageId: String?,
    val asrText: String? = null
)

data class VoiceCallIdleTurnRequest(val stage: String?, val client_capabilities: String)

/**
 * duration_seconds must be given, while the audio and its mime type may be null.
 */
data class VoiceCallBargeInVoiceprintVerifyRequest(
    val audio_b64: String?,
    val mime_type: String?,
    val duration_seconds: Double,
    val client_capabilities: String
)

/**
 * verified defaults to false, so an answer without the key counts as not verified.
 */
data class VoiceCallBargeInVoiceprintVerifyResponse(val verified: Boolean = false)

data class VoiceCallEndRequest(@SerializedName("end_reason") val endReason: String?)

/**
 * Absent counters read 0 and absent ids read null.
 */
data class VoiceCallEndResponse(
    @SerializedName("duration_seconds") val durationSeconds: Int = 0,
    @SerializedName("charged_seconds") val chargedSeconds: Int = 0,
    @SerializedName("candy_charged") val candyCharged: Int = 0,
    @SerializedName("balance_seconds") val balanceSeconds: Int = 0,
    @SerializedName("payment_source") val paymentSource: String? = null,
    @SerializedName("event_id") val eventId: String? = null
)
