package com.meldabex.moodly.data.repository

import com.google.gson.JsonParser
import okio.ByteString.Companion.decodeBase64
import retrofit2.HttpException

// The voice call's control errors: an HTTP status plus the body's five-digit "code" (503 also gives the unspoken "reply_text").
class VoiceCallInterruptOnlyException(body: String) : Exception(body)

class VoiceCallNoSpeechException(body: String) : Exception(body)

class VoiceCallIdleNotReadyException(body: String) : Exception(body)

class VoiceCallTtsUnavailableException(body: String) : Exception(body) {
    val replyText: String? = errorBodyField(body, "reply_text")
}

fun isVoiceCallInterruptOnlyError(code: Int, body: String): Boolean = code == 409 && errorBodyField(body, "code") == "40901"

fun isVoiceCallIdleNotReadyError(code: Int, body: String): Boolean = code == 409 && errorBodyField(body, "code") == "40902"

fun isVoiceCallNoSpeechError(code: Int, body: String): Boolean = code == 422 && errorBodyField(body, "code") == "42201"

fun isVoiceCallTtsUnavailableError(code: Int, body: String): Boolean = code == 503 && errorBodyField(body, "code") == "50301"

/** The X-Voice-Call-*-B64 headers hold UTF-8 text in Base64; a missing or bad value gives "". */
fun decodeVoiceCallHeaderText(headerValue: String?): String = headerValue?.trim()?.decodeBase64()?.utf8().orEmpty()

/** An HTTP error that is a control error becomes its typed exception; its body is peeked, so it stays readable. */
fun Throwable.toVoiceCallControlIfNeeded(): Throwable {
    if (this !is HttpException) return this
    val body = runCatching { response()?.errorBody()?.source()?.peek()?.readUtf8() }.getOrNull().orEmpty()
    return when {
        isVoiceCallInterruptOnlyError(code(), body) -> VoiceCallInterruptOnlyException(body)
        isVoiceCallNoSpeechError(code(), body) -> VoiceCallNoSpeechException(body)
        isVoiceCallIdleNotReadyError(code(), body) -> VoiceCallIdleNotReadyException(body)
        isVoiceCallTtsUnavailableError(code(), body) -> VoiceCallTtsUnavailableException(body)
        else -> this
    }
}

private fun errorBodyField(body: String, name: String): String? =
    runCatching { JsonParser.parseString(body).asJsonObject.get(name).asString }.getOrNull()

