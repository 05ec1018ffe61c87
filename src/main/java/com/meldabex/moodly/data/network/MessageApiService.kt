/*
 * Declares the Retrofit endpoints for one chat's message timeline and for the actions on single
 * messages: sending, regenerating, uploads, paid image and voice access, transfers, inner-OS
 * unlocks, stickers and the voice call. Chat calls carry the chat id in the path, and per-message
 * actions also carry the message id. Voice-call calls are keyed instead by the session id that
 * createVoiceCallMockSession answers, and endVoiceCallSession closes that session. MessageModule
 * in the repository package creates this interface from the shared Retrofit.
 */
package com.meldabex.moodly.data.network

import com.meldabex.moodly.data.model.*
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.*

/** The chat's messages, their paid and interactive kinds, stickers, and the voice messages and calls. */
interface MessageApiService {
    // A null beforeId makes Retrofit leave before_id out of the URL, so the first request needs no
    // cursor and later pages pass one.
    @GET("api/chats/{chatId}/messages")
    suspend fun fetchMessages(@Path("chatId") chatId: String, @Query("before_id") beforeId: String?, @Query("limit") limit: Int): MessageListResponse
    @POST("api/chats/{chatId}/messages")
    suspend fun sendMessage(@Path("chatId") chatId: String, @Body body: SendMessageRequest): SendMessageResponse
    // With @Multipart, each argument must be a @Part. Passing a ready MultipartBody.Part lets the
    // caller choose the form field name, the file name and the media type.
    @Multipart
    @POST("api/chat/photo")
    suspend fun uploadChatPhoto(@Part part: MultipartBody.Part): UploadChatPhotoResponse
    @POST("api/chats/{chatId}/messages/{messageId}/regenerate")
    suspend fun regenerateMessage(@Path("chatId") chatId: String, @Path("messageId") messageId: String): RegenerateMessageResponse
    @Multipart
    @POST("api/chat/audio")
    suspend fun uploadAudio(@Part part: MultipartBody.Part): UploadAudioResponse
    @POST("api/chats/{chatId}/voice-call/session")
    suspend fun createVoiceCallMockSession(@Path("chatId") chatId: String, @Body body: VoiceCallMockSessionRequest): VoiceCallMockSessionResponse
    @POST("api/voice-call/{sessionId}/turn")
    suspend fun createVoiceCallTurn(@Path("sessionId") sessionId: String, @Body body: VoiceCallTurnRequest): VoiceCallTurnResponse
    // @Streaming stops Retrofit from buffering the body, so the caller reads and closes the
    // ResponseBody itself. Because the return type is a Response wrapper, an error status comes
    // back as a value with its headers instead of being thrown.
    @Streaming
    @POST("api/voice-call/{sessionId}/turn/stream")
    suspend fun streamVoiceCallTurnAudio(@Path("sessionId") sessionId: String, @Body body: VoiceCallTurnRequest): Response<ResponseBody>
    @Streaming
    @POST("api/voice-call/{sessionId}/idle-turn/stream")
    suspend fun streamVoiceCallIdleTurnAudio(@Path("sessionId") sessionId: String, @Body body: VoiceCallIdleTurnRequest): Response<ResponseBody>
    // Non-streaming form of the idle turn, answered with the same type as a spoken turn.
    @POST("api/voice-call/{sessionId}/idle-turn")
    suspend fun createVoiceCallIdleTurn(@Path("sessionId") sessionId: String, @Body body: VoiceCallIdleTurnRequest): VoiceCallTurnResponse
    @POST("api/voice-call/{sessionId}/barge-in/verify")
    suspend fun verifyVoiceCallBargeInVoiceprint(@Path("sessionId") sessionId: String, @Body body: VoiceCallBargeInVoiceprintVerifyRequest): VoiceCallBargeInVoiceprintVerifyResponse
    @POST("api/voice-call/{sessionId}/end")
    suspend fun endVoiceCallSession(@Path("sessionId") sessionId: String, @Body body: VoiceCallEndRequest): VoiceCallEndResponse
    // Commit and discard act on the same gate path and share one response type.
    @POST("api/chats/{chatId}/reply-gates/{gateId}/commit")
    suspend fun commitReplyOutputGate(@Path("chatId") chatId: String, @Path("gateId") gateId: String): ReplyOutputGateControlResponse
    @POST("api/chats/{chatId}/reply-gates/{gateId}/discard")
    suspend fun discardReplyOutputGate(@Path("chatId") chatId: String, @Path("gateId") gateId: String): ReplyOutputGateControlResponse
    @POST("api/chats/{chatId}/messages/{messageId}/image-access")
    suspend fun accessImage(@Path("chatId") chatId: String, @Path("messageId") messageId: String, @Body body: ImageAccessRequest): ImageAccessResponse
    // Charge and refund form a pair on the same message's voice path; only the refund sends a
    // body.
    @POST("api/chats/{chatId}/messages/{messageId}/voice/charge")
    suspend fun chargeVoicePlayback(@Path("chatId") chatId: String, @Path("messageId") messageId: String): VoicePlaybackChargeResponse
    @POST("api/chats/{chatId}/messages/{messageId}/voice/refund")
    suspend fun refundVoicePlayback(@Path("chatId") chatId: String, @Path("messageId") messageId: String, @Body body: VoicePlaybackRefundRequest): VoicePlaybackRefundResponse
    @POST("api/chats/{chatId}/messages/{messageId}/transfer/claim")
    suspend fun claimTransfer(@Path("chatId") chatId: String, @Path("messageId") messageId: String): TransferActionResponse
    @POST("api/chats/{chatId}/messages/{messageId}/transfer/refund")
    suspend fun refundTransfer(@Path("chatId") chatId: String, @Path("messageId") messageId: String): TransferActionResponse
    @POST("api/chats/{chatId}/messages/{messageId}/inner-os/unlock")
    suspend fun unlockInnerOS(@Path("chatId") chatId: String, @Path("messageId") messageId: String, @Body body: InnerOSUnlockRequest): InnerOSUnlockResponse
    @POST("api/chats/{chatId}/messages/{messageId}/inner-os/generate")
    suspend fun generateInnerOS(@Path("chatId") chatId: String, @Path("messageId") messageId: String, @Body body: InnerOSGenerateRequest): InnerOSGenerateEnvelope
    @GET("api/stickers")
    suspend fun getStickerLibrary(): StickerLibraryResponse
    @POST("api/stickers")
    suspend fun addSticker(@Body body: AddStickerRequest): StickerLibraryResponse
}
