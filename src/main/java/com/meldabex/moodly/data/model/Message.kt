package com.meldabex.moodly.data.model

import com.google.gson.annotations.SerializedName

/** One chat message as the server sends it; extra holds the kind's own fields (locked, cost, amount, status, inner_os...). */
data class Message(
    val id: String = "",
    val role: String = "assistant",
    val content: String = "",
    @SerializedName("content_type") val contentType: String = "text",
    @SerializedName("media_url") val mediaUrl: String? = null,
    @SerializedName("created_at") val createdAt: Long = 0L,
    val extra: Map<String, Any?> = emptyMap()
)

/** One page of a chat's timeline, oldest first; nextBeforeId is the cursor of the older page. */
data class MessagePage(
    val items: List<Message>,
    val hasMore: Boolean,
    val nextBeforeId: String?
)

/** Gson may leave fields null whatever their Kotlin type: every field set, role and type lower case. */
@Suppress("USELESS_ELVIS", "SENSELESS_COMPARISON")
fun Message.normalizedForChatUi(): Message = copy(
    id = (id ?: "").trim(),
    role = (role ?: "assistant").trim().lowercase().ifBlank { "assistant" },
    content = content ?: "",
    contentType = (contentType ?: "text").trim().lowercase().ifBlank { "text" },
    mediaUrl = mediaUrl?.trim()?.takeIf { it.isNotBlank() },
    extra = extra ?: emptyMap()
)

/** A turn spoken during a voice call: kept by the call, never shown in the chat timeline. */
fun Message.isVoiceCallTurnMessage(): Boolean =
    contentType == "voice_call_turn" || extra["voice_call_turn"] == true

/** The notice a finished voice call leaves in the chat. */
fun Message.isVoiceCallSummaryMessage(): Boolean = contentType == "voice_call_summary"

/** The call a summary belongs to (extra "session_id"), so one call is shown once; null otherwise. */
fun voiceCallSummaryKey(message: Message): String? {
    if (!message.isVoiceCallSummaryMessage()) return null
    return (message.extra["session_id"] as? String)?.trim()?.takeIf { it.isNotBlank() }
}

/** A paid image opened: its URL replaces the locked placeholder and it is no longer locked. */
fun Message.copyWithImageAccess(response: ImageAccessResponse): Message = copy(
    mediaUrl = response.imageUrl?.takeIf { it.isNotBlank() } ?: mediaUrl,
    extra = extra + mapOf("locked" to false, "image_access_status" to (response.status ?: "ready"))
)

/** A locked (paid) image of the character: extra "locked" = true, its price in extra "cost". */
fun Message.isLockedImage(): Boolean = contentType == "image" && extra["locked"] == true

fun Message.extraInt(key: String): Int? = (extra[key] as? Number)?.toInt()

fun Message.extraString(key: String): String? = (extra[key] as? String)?.takeIf { it.isNotBlank() }
