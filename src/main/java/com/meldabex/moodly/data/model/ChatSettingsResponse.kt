package com.meldabex.moodly.data.model

import com.google.gson.annotations.SerializedName

/** The settings of one chat (GET and PUT api/chats/{chatId}/settings). */
data class ChatSettingsResponse(
    @SerializedName("voice_id") val voiceId: String? = null,
    @SerializedName("voice_frequency") val voiceFrequency: String? = null,
    @SerializedName("image_view_mode") val imageViewMode: String? = null,
    @SerializedName("reply_mode") val replyMode: String? = null,
    @SerializedName("sticker_frequency") val stickerFrequency: String? = null,
    @SerializedName("poke_receive_suffix") val pokeReceiveSuffix: String? = null,
    @SerializedName("poke_send_suffix") val pokeSendSuffix: String? = null,
    @SerializedName("chat_background") val chatBackground: String? = null
)
