package com.meldabex.moodly.data.model

import com.google.gson.annotations.SerializedName

/** A character: a seeded one or one the user created (isCustom); chatId is the user's chat with it, if any. */
data class RoleItem(
    val id: String = "",
    val name: String = "",
    val persona: String = "",
    @SerializedName("voice_id") val voiceId: String? = null,
    @SerializedName("is_custom") val isCustom: Boolean = false,
    @SerializedName("chat_id") val chatId: String? = null
)
