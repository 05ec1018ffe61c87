package com.meldabex.moodly.data.network

import com.google.gson.JsonParser
import java.io.IOException
import retrofit2.HttpException

/**
 * Error bodies are JSON objects {"code": Int, "msg": String}. The server's msg is shown to the
 * user; a network failure gets a fixed wording.
 */
fun Throwable.toUserFacingMessage(): String? = when (this) {
    is HttpException -> serverMessage() ?: "请求失败（${code()}）"
    is IOException -> "网络连接失败，请稍后重试"
    else -> message
}

fun toUserFacingErrorMessage(serverMessage: String?, fallback: String): String =
    serverMessage?.trim()?.takeIf { it.isNotEmpty() } ?: fallback

/** The "msg" of an HTTP error's JSON body, or null. */
fun HttpException.serverMessage(): String? = runCatching {
    val body = response()?.errorBody()?.string().orEmpty()
    JsonParser.parseString(body).asJsonObject.get("msg")?.asString
}.getOrNull()?.takeIf { it.isNotBlank() }
