package com.meldabex.moodly.data.repository

import com.google.gson.JsonParser
import okio.ByteString.Companion.decodeBase64
import retrofit2.HttpException

/*
 * The voice-call control errors. The server answers them as HTTP errors whose JSON body
 * {"code": Int, "msg": String} carries a five-digit code starting with the HTTP status:
 * 409/40901 interrupt only, 422/42201 no speech, 503/50301 TTS unavailable (the body also has the
 * "reply_text" that could not be spoken), 409/40902 idle turn not ready.
 */

private const val VOICE_CALL_INTERRUPT_ONLY_CODE = 40901
private const val VOICE_CALL_IDLE_NOT_READY_CODE = 40902
private const val VOICE_CALL_NO_SPEECH_CODE = 42201
private const val VOICE_CALL_TTS_UNAVAILABLE_CODE = 50301

/** The user only talked over the reply: there is nothing to answer. */
class VoiceCallInterruptOnlyException(val body: String) : Exception(voiceCallErrorField(body, "msg") ?: "已打断")

/** The recording held no speech. */
class VoiceCallNoSpeechException(val body: String) : Exception(voiceCallErrorField(body, "msg") ?: "没听清，请再说一次")

/** The reply could not be spoken; [replyText] is its text. */
class VoiceCallTtsUnavailableException(val body: String) : Exception(voiceCallErrorField(body, "msg") ?: "语音合成暂不可用") {
    val replyText: String? get() = voiceCallErrorField(body, "reply_text")
}

/** The character cannot speak up yet; ask again later. */
class VoiceCallIdleNotReadyException(val body: String) : Exception(voiceCallErrorField(body, "msg") ?: "稍后再试")

fun isVoiceCallInterruptOnlyError(code: Int, body: String): Boolean =
    code == 409 && voiceCallErrorCode(body) == VOICE_CALL_INTERRUPT_ONLY_CODE

fun isVoiceCallNoSpeechError(code: Int, body: String): Boolean =
    code == 422 && voiceCallErrorCode(body) == VOICE_CALL_NO_SPEECH_CODE

fun isVoiceCallTtsUnavailableError(code: Int, body: String): Boolean =
    code == 503 && voiceCallErrorCode(body) == VOICE_CALL_TTS_UNAVAILABLE_CODE

fun isVoiceCallIdleNotReadyError(code: Int, body: String): Boolean =
    code == 409 && voiceCallErrorCode(body) == VOICE_CALL_IDLE_NOT_READY_CODE

/** Header texts are UTF-8 in Base64 (the X-Voice-Call-*-B64 headers); a missing or bad value gives "". */
fun decodeVoiceCallHeaderText(headerValue: String?): String =
    headerValue?.trim()?.decodeBase64()?.utf8().orEmpty()

/**
 * Turns an HTTP error that is one of the voice-call control errors into its typed exception; any
 * other throwable is returned as it is. The error body is peeked, so it can still be read later.
 */
fun Throwable.toVoiceCallControlIfNeeded(): Throwable {
    if (this !is HttpException) return this
    val code = code()
    val body = runCatching { response()?.errorBody()?.source()?.peek()?.readUtf8() }.getOrNull().orEmpty()
    return when {
        isVoiceCallInterruptOnlyError(code, body) -> VoiceCallInterruptOnlyException(body)
        isVoiceCallNoSpeechError(code, body) -> VoiceCallNoSpeechException(body)
        isVoiceCallIdleNotReadyError(code, body) -> VoiceCallIdleNotReadyException(body)
        isVoiceCallTtsUnavailableError(code, body) -> VoiceCallTtsUnavailableException(body)
        else -> this
    }
}

private fun voiceCallErrorCode(body: String): Int? =
    runCatching { JsonParser.parseString(body).asJsonObject.get("code")?.asInt }.getOrNull()

private fun voiceCallErrorField(body: String, name: String): String? =
    runCatching { JsonParser.parseString(body).asJsonObject.get(name)?.asString }.getOrNull()?.takeIf { it.isNotBlank() }
