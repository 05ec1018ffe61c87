package com.meldabex.moodly.data.model

import okhttp3.ResponseBody

/**
 * A spoken reply as it streams in. [body] is the unread audio and must be closed by whoever reads
 * it; [spokenText] is what the audio says and [asrText] what the server heard from the user.
 */
class VoiceCallAudioStreamResponse(
    val body: ResponseBody,
    val spokenText: String,
    val mimeType: String?,
    val transport: String?,
    val assistantMessageId: String?,
    val asrText: String? = null
)
