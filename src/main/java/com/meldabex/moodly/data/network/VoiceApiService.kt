package com.meldabex.moodly.data.network

import com.meldabex.moodly.data.model.ChatSettingsResponse
import com.meldabex.moodly.data.model.MyVoiceItem
import com.meldabex.moodly.data.model.VoiceDetail
import com.meldabex.moodly.data.model.VoiceOption
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path

/** Chat settings and voices. */
interface VoiceApiService {
    @GET("api/chats/{chatId}/settings")
    suspend fun getChatSettings(@Path("chatId") chatId: String): ChatSettingsResponse

    @PUT("api/chats/{chatId}/settings")
    suspend fun saveChatSettings(
        @Path("chatId") chatId: String,
        @Body settings: ChatSettingsResponse
    ): ChatSettingsResponse

    /** The system voices and the user's ready voices. */
    @GET("api/voices")
    suspend fun getVoices(): List<VoiceOption>

    /** The user's own voices, ready or not. */
    @GET("api/voices/mine")
    suspend fun getMyVoices(): List<MyVoiceItem>

    @GET("api/voices/{voiceId}")
    suspend fun getVoiceDetail(@Path("voiceId") voiceId: String): VoiceDetail
}
