package com.meldabex.moodly.data.repository

import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.model.ChatSettingsResponse
import com.meldabex.moodly.data.model.MyVoiceItem
import com.meldabex.moodly.data.model.VoiceDetail
import com.meldabex.moodly.data.model.VoiceOption
import com.meldabex.moodly.data.network.VoiceApiService
import com.meldabex.moodly.data.network.toUserFacingMessage
import javax.inject.Inject
import javax.inject.Singleton

/** A chat's settings (its voice among them) and the voices to choose from. */
@Singleton
class VoiceRepository @Inject constructor(
    private val voiceApiService: VoiceApiService
) {
    suspend fun getChatSettings(chatId: String): Resource<ChatSettingsResponse> =
        call { voiceApiService.getChatSettings(chatId) }

    suspend fun saveChatSettings(chatId: String, settings: ChatSettingsResponse): Resource<ChatSettingsResponse> =
        call { voiceApiService.saveChatSettings(chatId, settings) }

    suspend fun getVoices(): Resource<List<VoiceOption>> = call { voiceApiService.getVoices() }

    suspend fun getMyVoices(): Resource<List<MyVoiceItem>> = call { voiceApiService.getMyVoices() }

    suspend fun getVoiceDetail(voiceId: String): Resource<VoiceDetail> =
        call { voiceApiService.getVoiceDetail(voiceId) }

    private suspend fun <T> call(block: suspend () -> T): Resource<T> =
        try {
            Resource.success(block())
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            throw e
        } catch (e: Exception) {
            Resource.error(throwable = e, message = e.toUserFacingMessage())
        }
}
