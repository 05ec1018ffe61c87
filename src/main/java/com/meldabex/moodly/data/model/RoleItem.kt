package com.meldabex.moodly.data.model

import com.google.gson.annotations.SerializedName

/** A character (role): a seeded one or one the user created. chatId is the user's chat with it, if any. */
data class RoleItem(
    val id: String = "",
    val name: String = "",
    val persona: String = "",
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    @SerializedName("voice_id") val voiceId: String? = null,
    @SerializedName("is_custom") val isCustom: Boolean = false,
    @SerializedName("chat_id") val chatId: String? = null
)

data class CreateRoleRequest(
    val name: String,
    val persona: String,
    @SerializedName("voice_id") val voiceId: String?
)

/** A created role and the chat that was created with it. */
data class CreateRoleResponse(
    val role: RoleItem = RoleItem(),
    @SerializedName("chat_id") val chatId: String = ""
)

data class UpdateRoleRequest(
    val name: String,
    val persona: String,
    @SerializedName("voice_id") val voiceId: String?
)
