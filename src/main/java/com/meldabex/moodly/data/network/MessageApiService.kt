package com.meldabex.moodly.data.network

import com.meldabex.moodly.data.model.AddStickerRequest
import com.meldabex.moodly.data.model.ImageAccessRequest
import com.meldabex.moodly.data.model.ImageAccessResponse
import com.meldabex.moodly.data.model.InnerOSGenerateEnvelope
import com.meldabex.moodly.data.model.InnerOSGenerateRequest
import com.meldabex.moodly.data.model.InnerOSUnlockRequest
import com.meldabex.moodly.data.model.InnerOSUnlockResponse
import com.meldabex.moodly.data.model.MessageListResponse
import com.meldabex.moodly.data.model.RegenerateMessageResponse
import com.meldabex.moodly.data.model.ReplyOutputGateControlResponse
import com.meldabex.moodly.data.model.SendMessageRequest
import com.meldabex.moodly.data.model.SendMessageResponse
import com.meldabex.moodly.data.model.StickerLibraryResponse
import com.meldabex.moodly.data.model.TransferActionResponse
import com.meldabex.moodly.data.model.UploadAudioResponse
import com.meldabex.moodly.data.model.UploadChatPhotoResponse
import com.meldabex.moodly.data.model.VoiceCallBargeInVoiceprintVerifyRequest
import com.meldabex.moodly.data.model.VoiceCallBargeInVoiceprintVerifyResponse
import com.meldabex.moodly.data.model.VoiceCallEndRequest
import com.meldabex.moodly.data.model.VoiceCallEndResponse
import com.meldabex.moodly.data.model.VoiceCallIdleTurnRequest
import com.meldabex.moodly.data.model.VoiceCallMockSessionRequest
import com.meldabex.moodly.data.model.VoiceCallMockSessionResponse
import com.meldabex.moodly.data.model.VoiceCallTurnRequest
import com.meldabex.moodly.data.model.VoiceCallTurnResponse
import com.meldabex.moodly.data.model.VoicePlaybackChargeResponse
import com.meldabex.moodly.data.model.VoicePlaybackRefundRequest
import com.meldabex.moodly.data.model.VoicePlaybackRefundResponse
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/** The chat's messages, their paid and interactive kinds, stickers, and the voice messages and calls. */
interface MessageApiService {
    @GET("api/chats/{chatId}/messages")
    suspend fun fetchMessages(
        @Path("chatId") chatId: String,
        @Query("before_id") beforeId: String?,
        @Query("limit") limit: Int
    ): MessageListResponse

    @POST("api/chats/{chatId}/messages")
    suspend fun sendMessage(@Path("chatId") chatId: String, @Body body: SendMessageRequest): SendMessageResponse

    @Multipart
    @POST("api/chat/photo")
    suspend fun uploadChatPhoto(@Part part: MultipartBody.Part): UploadChatPhotoResponse

    @POST("api/chats/{chatId}/messages/{messageId}/regenerate")
    suspend fun regenerateMessage(
        @Path("chatId") chatId: String,
        @Path("messageId") messageId: String
    ): RegenerateMessageResponse

    @Multipart
    @POST("api/chat/audio")
    suspend fun uploadAudio(@Part part: MultipartBody.Part): UploadAudioResponse

    @POST("api/chats/{chatId}/voice-call/session")
    suspend fun createVoiceCallMockSession(
        @Path("chatId") chatId: String,
        @Body body: VoiceCallMockSessionRequest
    ): VoiceCallMockSessionResponse

    @POST("api/voice-call/{sessionId}/turn")
    suspend fun createVoiceCallTurn(
        @Path("sessionId") sessionId: String,
        @Body body: VoiceCallTurnRequest
    ): VoiceCallTurnResponse

    @Streaming
    @POST("api/voice-call/{sessionId}/turn/stream")
    suspend fun streamVoiceCallTurnAudio(
        @Path("sessionId") sessionId: String,
        @Body body: VoiceCallTurnRequest
    ): Response<ResponseBody>

    @Streaming
    @POST("api/voice-call/{sessionId}/idle-turn/stream")
    suspend fun streamVoiceCallIdleTurnAudio(
        @Path("sessionId") sessionId: String,
        @Body body: VoiceCallIdleTurnRequest
    ): Response<ResponseBody>

    @POST("api/voice-call/{sessionId}/idle-turn")
    suspend fun createVoiceCallIdleTurn(
        @Path("sessionId") sessionId: String,
        @Body body: VoiceCallIdleTurnRequest
    ): VoiceCallTurnResponse

    @POST("api/voice-call/{sessionId}/barge-in/verify")
    suspend fun verifyVoiceCallBargeInVoiceprint(
        @Path("sessionId") sessionId: String,
        @Body body: VoiceCallBargeInVoiceprintVerifyRequest
    ): VoiceCallBargeInVoiceprintVerifyResponse

    @POST("api/voice-call/{sessionId}/end")
    suspend fun endVoiceCallSession(
        @Path("sessionId") sessionId: String,
        @Body body: VoiceCallEndRequest
    ): VoiceCallEndResponse

    @POST("api/chats/{chatId}/reply-gates/{gateId}/commit")
    suspend fun commitReplyOutputGate(
        @Path("chatId") chatId: String,
        @Path("gateId") gateId: String
    ): ReplyOutputGateControlResponse

    @POST("api/chats/{chatId}/reply-gates/{gateId}/discard")
    suspend fun discardReplyOutputGate(
        @Path("chatId") chatId: String,
        @Path("gateId") gateId: String
    ): ReplyOutputGateControlResponse

    @POST("api/chats/{chatId}/messages/{messageId}/image-access")
    suspend fun accessImage(
        @Path("chatId") chatId: String,
        @Path("messageId") messageId: String,
        @Body body: ImageAccessRequest
    ): ImageAccessResponse

    @POST("api/chats/{chatId}/messages/{messageId}/voice/charge")
    suspend fun chargeVoicePlayback(
        @Path("chatId") chatId: String,
        @Path("messageId") messageId: String
    ): VoicePlaybackChargeResponse

    @POST("api/chats/{chatId}/messages/{messageId}/voice/refund")
    suspend fun refundVoicePlayback(
        @Path("chatId") chatId: String,
        @Path("messageId") messageId: String,
        @Body body: VoicePlaybackRefundRequest
    ): VoicePlaybackRefundResponse

    @POST("api/chats/{chatId}/messages/{messageId}/transfer/claim")
    suspend fun claimTransfer(
        @Path("chatId") chatId: String,
        @Path("messageId") messageId: String
    ): TransferActionResponse

    @POST("api/chats/{chatId}/messages/{messageId}/transfer/refund")
    suspend fun refundTransfer(
        @Path("chatId") chatId: String,
        @Path("messageId") messageId: String
    ): TransferActionResponse

    @POST("api/chats/{chatId}/messages/{messageId}/inner-os/unlock")
    suspend fun unlockInnerOS(
        @Path("chatId") chatId: String,
        @Path("messageId") messageId: String,
        @Body body: InnerOSUnlockRequest
    ): InnerOSUnlockResponse

    @POST("api/chats/{chatId}/messages/{messageId}/inner-os/generate")
    suspend fun generateInnerOS(
        @Path("chatId") chatId: String,
        @Path("messageId") messageId: String,
        @Body body: InnerOSGenerateRequest
    ): InnerOSGenerateEnvelope

    @GET("api/stickers")
    suspend fun getStickerLibrary(): StickerLibraryResponse

    @POST("api/stickers")
    suspend fun addSticker(@Body body: AddStickerRequest): StickerLibraryResponse

    @DELETE("api/stickers/{stickerId}")
    suspend fun removeSticker(@Path("stickerId") stickerId: String): StickerLibraryResponse
}
