/*
 * Converts chat messages to and from cache rows. The model's extra map is stored as a single JSON
 * string written and read by one shared Gson instance; the other fields are copied across one by
 * one.
 */
package com.meldabex.moodly.data.local

import androidx.room.Entity
import androidx.room.Index
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.meldabex.moodly.data.model.Message

/** A cached chat message: one row per chat and message id; extra is kept as its JSON. */
@Entity(
    tableName = "messages",
    primaryKeys = ["chatId", "messageId"],
    indices = [Index(value = ["chatId", "createdAt"])]
)
/**
 * The (chatId, createdAt) index serves the DAO's per-chat, time-ordered reads.
 */
data class MessageEntity(
    val chatId: String,
    val messageId: String,
    val role: String,
    val content: String,
    val contentType: String,
    val mediaUrl: String?,
    val createdAt: Long,
    val extraJson: String
)

private val messageExtraGson = Gson()
/**
 * The TypeToken keeps the map's generic type so Gson parses extraJson as Map<String, Any?>.
 */
private val messageExtraType = object : TypeToken<Map<String, Any?>>() {}.type

fun Message.toEntity(chatId: String): MessageEntity = MessageEntity(
    chatId = chatId,
    messageId = id,
    role = role,
    content = content,
    contentType = contentType,
    mediaUrl = mediaUrl,
    createdAt = createdAt,
    extraJson = messageExtraGson.toJson(extra)
)

/**
 * JSON that fails to parse, or the literal null, gives an empty extra instead of throwing. Gson
 * reads JSON numbers in such a map back as Double.
 */
fun MessageEntity.toModel(): Message = Message(
    id = messageId,
    role = role,
    content = content,
    contentType = contentType,
    mediaUrl = mediaUrl,
    createdAt = createdAt,
    extra = runCatching { messageExtraGson.fromJson<Map<String, Any?>>(extraJson, messageExtraType) }
        .getOrNull() ?: emptyMap()
)
