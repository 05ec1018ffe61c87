package com.meldabex.moodly.data.model

/**
 * One user turn of a voice call: typed text, or recorded audio with the speech measures taken on
 * the device. The interrupted_* and barge_in_* fields describe a reply the user talked over.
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
