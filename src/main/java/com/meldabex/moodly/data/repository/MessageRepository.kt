/*
 * Defines the contract for a chat's messages: server pages, a local cache, and every send, upload,
 * voice-call and paid action. It also holds a process-wide memory of each chat's first page and
 * the Hilt bindings. Every suspend action returns a Resource, so callers handle failures as
 * values. MessageModule creates MessageApiService from the shared Retrofit and supplies
 * MessageRepositoryImpl wherever MessageRepository is injected. That binding carries no
 * @Singleton, so any scoping comes from the implementation class.
 */
package com.meldabex.moodly.data.repository

import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.model.*
import com.meldabex.moodly.data.network.MessageApiService
import com.meldabex.moodly.data.network.toUserFacingMessage
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Singleton
import retrofit2.Retrofit

/** A chat's messages: the server's timeline, the device's cache, and every message action. */
interface MessageRepository {
    /**
     * Not suspending, unlike the actions below, so a caller can filter a list it already holds
     * without a coroutine.
     */
    fun locallyDeletedMessageIds(chatId: String): Set<String>
    /**
     * Not suspending either; null means no first page is at hand for this chat.
     */
    fun firstScreenMemorySnapshot(chatId: String): MessagePage?
    suspend fun hideMessagesLocally(chatId: String, messageIds: Collection<String>): Resource<Set<String>>
    /**
     * Takes the same paging arguments as fetchMessages, so both can be driven by one cursor.
     */
    suspend fun fetchCachedMessages(chatId: String, beforeId: String?, pageSize: Int): Resource<MessagePage>
    suspend fun fetchMessages(chatId: String, beforeId: String?, pageSize: Int): Resource<MessagePage>
    suspend fun persistLocalMessage(chatId: String, message: Message): Resource<Unit>
    suspend fun sendMessage(
        chatId: String, clientMessageId: String, content: String, contentType: String, mediaUrl: String?,
        mediaIds: List<String>, extra: Map<String, Any?>?, replyOutputGate: ReplyOutputGatePayload?, turnReady: Boolean?
    ): Resource<SendMessageResult>
    suspend fun uploadChatPhoto(fileName: String, bytes: ByteArray, mimeType: String): Resource<UploadChatPhotoResponse>
    suspend fun regenerateMessage(chatId: String, messageId: String): Resource<RegenerateMessageResult>
    suspend fun uploadAudio(file: File, mimeType: String): Resource<UploadAudioResponse>
    suspend fun createVoiceCallMockSession(chatId: String): Resource<VoiceCallMockSessionResponse>
    /**
     * Each argument is nullable. Beside the text or the encoded audio, it carries local speech
     * measurements and, when the user cut in, how much of the previous reply had been played.
     */
    suspend fun createVoiceCallTurn(
        sessionId: String, text: String?, clientMessageId: String?, audioB64: String?, mimeType: String?,
        durationSeconds: Double?, interruptedAssistantMessageId: String?, interruptedPlayedText: String?,
        interruptedPlayedCharCount: Int?, interruptedPlayedSegmentCount: Int?, bargeInConfirmed: Boolean?,
        bargeInStrongShort: Boolean?, localSpeechMs: Int?, localSpeechFrames: Int?, localVadSpeechFrames: Int?,
        localMaxAmplitude: Int?, localRmsAmplitude: Double?, localActiveRatio: Double?
    ): Resource<VoiceCallTurnResponse>
    /**
     * Takes the same arguments as createVoiceCallTurn, but answers a streamed audio response
     * instead of a finished turn.
     */
    suspend fun streamVoiceCallTurnAudio(
        sessionId: String, text: String?, clientMessageId: String?, audioB64: String?, mimeType: String?,
        durationSeconds: Double?, interruptedAssistantMessageId: String?, interruptedPlayedText: String?,
        interruptedPlayedCharCount: Int?, interruptedPlayedSegmentCount: Int?, bargeInConfirmed: Boolean?,
        bargeInStrongShort: Boolean?, localSpeechMs: Int?, localSpeechFrames: Int?, localVadSpeechFrames: Int?,
        localMaxAmplitude: Int?, localRmsAmplitude: Double?, localActiveRatio: Double?
    ): Resource<VoiceCallAudioStreamResponse>
    suspend fun streamVoiceCallIdleTurnAudio(sessionId: String, stage: String?): Resource<VoiceCallAudioStreamResponse>
    suspend fun createVoiceCallIdleTurn(sessionId: String, stage: String?): Resource<VoiceCallTurnResponse>
    suspend fun verifyVoiceCallBargeInVoiceprint(
        sessionId: String, audioB64: String?, mimeType: String?, durationSeconds: Double
    ): Resource<VoiceCallBargeInVoiceprintVerifyResponse>
    suspend fun endVoiceCallSession(sessionId: String, endReason: String?): Resource<VoiceCallEndResponse>
    suspend fun commitReplyOutputGate(chatId: String, gateId: String): Resource<ReplyOutputGateControlResponse>
    /**
     * Unlike commitReplyOutputGate, this answers Unit, so the caller learns only success or
     * failure.
     */
    suspend fun discardReplyOutputGate(chatId: String, gateId: String): Resource<Unit>
    suspend fun accessImage(chatId: String, messageId: String, selectedMode: String?): Resource<ImageAccessResponse>
    suspend fun chargeVoicePlayback(chatId: String, messageId: String): Resource<VoicePlaybackChargeResponse>
    suspend fun refundVoicePlayback(
        chatId: String, messageId: String, playbackId: String?, reason: String?
    ): Resource<VoicePlaybackRefundResponse>
    suspend fun claimTransfer(chatId: String, messageId: String): Resource<TransferActionResponse>
    suspend fun refundTransfer(chatId: String, messageId: String): Resource<TransferActionResponse>
    suspend fun unlockInnerOS(chatId: String, messageId: String, cost: Int): Resource<InnerOSUnlockResponse>
    suspend fun generateInnerOS(
        chatId: String, messageId: String, currentUserMessage: String?, currentAssistantReply: String?
    ): Resource<InnerOSGenerateResponse>
}

/** The last first page of each chat, kept in memory so a reopened chat shows at once. */
object ChatFirstScreenMessageMemoryCache {
    /**
     * A ConcurrentHashMap lets UI and background coroutines read and write without a lock. The map
     * lives as long as the process, and nothing in this object removes entries, so it keeps one
     * page per chat id.
     */
    private val pages = ConcurrentHashMap<String, MessagePage>()
    fun get(chatId: String): MessagePage? = pages[chatId]
    /**
     * A later put for the same chat replaces the earlier page.
     */
    fun put(chatId: String, page: MessagePage) {
        pages[chatId] = page
    }
}

/** The message for the user: the server's msg, a network wording, or the typed error's own text. */
fun Throwable.toMessageRepositoryUserVisibleMessage(): String? = toUserFacingMessage()

@Module
@InstallIn(SingletonComponent::class)
object MessageModule {
    // One proxy for the app's lifetime, built from the shared Retrofit.
    @Provides
    @Singleton
    fun messageApi(retrofit: Retrofit): MessageApiService = retrofit.create(MessageApiService::class.java)

    @Provides
    fun messageRepository(impl: MessageRepositoryImpl): MessageRepository = impl
}
