/*
 * Passes each voice and chat-settings call through resourceOf, so failures come back as error
 * Resources while cancellation still propagates.
 */
package com.meldabex.moodly.data.repository

import com.meldabex.moodly.data.model.ChatSettingsResponse
import com.meldabex.moodly.data.network.VoiceApiService
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class VoiceRepository @Inject constructor(private val voiceApiService: VoiceApiService) {
    suspend fun getChatSettings(chatId: String) = resourceOf { voiceApiService.getChatSettings(chatId) }

    /**
     * Answers what the server saved, which the caller can use in place of the settings it sent.
     */
    suspend fun saveChatSettings(chatId: String, settings: ChatSettingsResponse) = resourceOf { voiceApiService.saveChatSettings(chatId, settings) }

    suspend fun getVoices() = resourceOf { voiceApiService.getVoices() }

    suspend fun getMyVoices() = resourceOf { voiceApiService.getMyVoices() }

    suspend fun getVoiceDetail(voiceId: String) = resourceOf { voiceApiService.getVoiceDetail(voiceId) }
}
