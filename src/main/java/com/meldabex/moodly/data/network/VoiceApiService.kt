/*
 * Declares the Retrofit endpoints for a chat's voice settings and the voice catalogue, and
 * provides one shared instance of them. Settings are read and written as the same
 * ChatSettingsResponse type, so a screen can edit what it fetched and send it back whole.
 */
package com.meldabex.moodly.data.network

import com.meldabex.moodly.data.model.ChatSettingsResponse
import com.meldabex.moodly.data.model.MyVoiceItem
import com.meldabex.moodly.data.model.VoiceDetail
import com.meldabex.moodly.data.model.VoiceOption
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path

interface VoiceApiService {
    @GET("api/chats/{chatId}/settings")
    suspend fun getChatSettings(@Path("chatId") chatId: String): ChatSettingsResponse

    /**
     * PUT sends the whole settings object and answers the saved version.
     */
    @PUT("api/chats/{chatId}/settings")
    suspend fun saveChatSettings(@Path("chatId") chatId: String, @Body settings: ChatSettingsResponse): ChatSettingsResponse

    @GET("api/voices")
    suspend fun getVoices(): List<VoiceOption>

    @GET("api/voices/mine")
    suspend fun getMyVoices(): List<MyVoiceItem>

    @GET("api/voices/{voiceId}")
    suspend fun getVoiceDetail(@Path("voiceId") voiceId: String): VoiceDetail
}

@Module
@InstallIn(SingletonComponent::class)
object VoiceModule {
    @Provides
    @Singleton
    fun voiceApi(retrofit: Retrofit): VoiceApiService = retrofit.create(VoiceApiService::class.java)
}
