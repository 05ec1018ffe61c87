package com.meldabex.moodly.data.model

import com.google.gson.annotations.SerializedName

/** One chat of the user's chat list: the character it is with and its last message. */
data class ChatItem(
    val id: String = "",
    val character_uid: String = "",
    val character_name: String = "",
    val character_avatar: String? = null,
    @SerializedName("last_message") val lastMessage: String? = null,
    @SerializedName("updated_at") val updatedAt: Long = 0
)
