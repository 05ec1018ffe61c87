/*
 * Serves chat messages by combining the message HTTP API, a local message DAO and a store of ids
 * the user hid on this device. Timeline reads drop voice call turn messages and locally hidden ids
 * from both server pages and cached rows. The first page also merges back cached voice call
 * summaries and local input moderation notices that the server page lacks, and it is remembered in
 * ChatFirstScreenMessageMemoryCache. Calls that return messages normalize them with
 * normalizedForChatUi and upsert them, and image access and voice playback charges patch the
 * stored row, so the cache follows the server; voice call calls store nothing. Every suspend
 * override returns Resource.error with a user-facing text instead of throwing, and only
 * sendMessage retries.
 */
package com.meldabex.moodly.data.repository

import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.core.TimelineSortUtils
import com.meldabex.moodly.data.local.LocallyDeletedMessageDataSource
import com.meldabex.moodly.data.local.MessageDao
import com.meldabex.moodly.data.local.toEntity
import com.meldabex.moodly.data.local.toModel
import com.meldabex.moodly.data.model.ImageAccessRequest
import com.meldabex.moodly.data.model.ImageAccessResponse
import com.meldabex.moodly.data.model.InnerOSGenerateRequest
import com.meldabex.moodly.data.model.InnerOSGenerateResponse
import com.meldabex.moodly.data.model.InnerOSUnlockRequest
import com.meldabex.moodly.data.model.InnerOSUnlockResponse
import com.meldabex.moodly.data.model.Message
import com.meldabex.moodly.data.model.MessagePage
import com.meldabex.moodly.data.model.RegenerateMessageResult
import com.meldabex.moodly.data.model.ReplyOutputGateControlResponse
import com.meldabex.moodly.data.model.ReplyOutputGatePayload
import com.meldabex.moodly.data.model.SendMessageRequest
import com.meldabex.moodly.data.model.SendMessageResult
import com.meldabex.moodly.data.model.TransferActionResponse
import com.meldabex.moodly.data.model.UploadAudioResponse
import com.meldabex.moodly.data.model.UploadChatPhotoResponse
import com.meldabex.moodly.data.model.VoiceCallAudioStreamResponse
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
import com.meldabex.moodly.data.model.copyWithImageAccess
import com.meldabex.moodly.data.model.copyWithVoicePlayback
import com.meldabex.moodly.data.model.isVoiceCallSummaryMessage
import com.meldabex.moodly.data.model.isVoiceCallTurnMessage
import com.meldabex.moodly.data.model.normalizedForChatUi
import com.meldabex.moodly.data.model.voiceCallSummaryKey
import com.meldabex.moodly.data.network.MessageApiService
import com.meldabex.moodly.data.network.toUserFacingErrorMessage
import com.meldabex.moodly.data.network.toUserFacingMessage

import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.delay

import okhttp3.MultipartBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.HttpException

/**
 * One instance serves the whole app, so the DAO, the deleted-id store and the shared first-screen
 * memory cache are reached through the same object by every caller.
 */
@Singleton
class MessageRepositoryImpl @Inject constructor(
    private val messageApiService: MessageApiService,
    private val messageDao: MessageDao,
    private val locallyDeletedMessageStore: LocallyDeletedMessageDataSource
) : MessageRepository {

    /**
     * Runs a chat turn request, retrying with a growing delay when the failure leaves it
     * unclear whether the server received the request (I/O errors, 408, 429, 5xx).
     */
    private suspend fun <T> retryAmbiguousChatTurnRequest(block: suspend () -> T): T {
        // Holds the latest failure so the function can end by throwing if the loop ever finishes
        // without returning.
        var lastError: Throwable? = null
        repeat(CHAT_TURN_REQUEST_MAX_ATTEMPTS) { attemptIndex ->
            try {
                // A successful attempt returns straight out of retryAmbiguousChatTurnRequest, not
                // just out of the repeat lambda, because repeat is inline.
                return block()
            } catch (error: CancellationException) {
                // Cancellation is rethrown at once so a cancelled coroutine is never delayed or
                // retried.
                throw error
            } catch (error: Throwable) {
                lastError = error
                // With 3 attempts, indexes 0 and 1 may retry and index 2 never does, so the third
                // failure is rethrown whatever its kind.
                val shouldRetry = isAmbiguousChatTurnFailure(error) && attemptIndex < CHAT_TURN_REQUEST_MAX_ATTEMPTS - 1
                if (!shouldRetry) throw error
                // The delay grows linearly: 400 ms after the first failure, 800 ms after the
                // second, so at most 1200 ms of waiting across the three attempts.
                delay(CHAT_TURN_REQUEST_RETRY_DELAY_MS * (attemptIndex + 1))
            }
        }
        // The final attempt already rethrows, so this line only gives the function an ending that
        // throws rather than returning.
        throw lastError ?: IllegalStateException("chat turn retry exhausted")
    }

    /**
     * Failures that count as ambiguous are retried; any other failure, such as an HTTP 404 or a
     * parsing error, goes straight to the caller.
     */
    private fun isAmbiguousChatTurnFailure(throwable: Throwable): Boolean {
        if (throwable is IOException) return true
        if (throwable is HttpException) {
            // For example 408, 429, 500 and 503 count as ambiguous, while 400, 401 and 404 do not.
            // An HttpException is decided here and never reaches the cause-chain check below.
            return throwable.code() == 408 || throwable.code() == 429 || throwable.code() >= 500
        }
        // Walks the cause chain, so an IOException wrapped in another exception still counts as
        // ambiguous.
        return generateSequence(throwable) { it.cause }.any { it is IOException }
    }

    /**
     * Reads the store directly with no error wrapping; a failure here propagates to the caller.
     */
    override fun locallyDeletedMessageIds(chatId: String): Set<String> {
        return locallyDeletedMessageStore.loadDeletedMessageIds(chatId)
    }

    /**
     * Returns only what a fetch stored earlier; null means no first page is held in memory for
     * this chat.
     */
    override fun firstScreenMemorySnapshot(chatId: String): MessagePage? {
        return ChatFirstScreenMessageMemoryCache.get(chatId)
    }

    override suspend fun hideMessagesLocally(
        chatId: String,
        messageIds: Collection<String>
    ): Resource<Set<String>> {
        return try {
            // Ids are trimmed, blanks dropped and duplicates removed; for example [" a", "a", "
            // "] becomes ["a"].
            val normalizedIds = messageIds
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinct()
            // The store is called even when the list is empty, and its returned set, not
            // normalizedIds, is what the caller receives.
            val deletedIds = locallyDeletedMessageStore.markDeleted(chatId, normalizedIds)
            // The DAO delete is skipped for an empty list, so no query runs when nothing was
            // given.
            if (normalizedIds.isNotEmpty()) {
                messageDao.deleteByMessageIds(chatId, normalizedIds)
            }
            Resource.success(deletedIds)
        } catch (throwable: Throwable) {
            Resource.error(throwable, throwable.toUserFacingMessage())
        }
    }

    override suspend fun fetchCachedMessages(
        chatId: String,
        beforeId: String?,
        pageSize: Int
    ): Resource<MessagePage> {
        return try {
            // The cached rows come back sorted and already without voice call turns and locally
            // hidden ids.
            val cached = loadCachedMessages(
                chatId = chatId,
                beforeId = beforeId,
                pageSize = pageSize
            )
            val page = MessagePage(
                items = cached,
                hasMore = cached.size >= pageSize,
                nextBeforeId = cached.firstOrNull()?.id
            )
            // Only a first-page read, with a null or blank beforeId, refreshes the memory
            // snapshot; older pages never replace it.
            if (beforeId.isNullOrBlank()) {
                ChatFirstScreenMessageMemoryCache.put(chatId, page)
            }
            Resource.success(page)
        } catch (throwable: Throwable) {
            Resource.error(throwable, throwable.toUserFacingMessage())
        }
    }

    override suspend fun fetchMessages(
        chatId: String,
        beforeId: String?,
        pageSize: Int
    ): Resource<MessagePage> {
        return try {
            // A null beforeId asks the server for its newest page.
            val response = messageApiService.fetchMessages(
                chatId = chatId,
                beforeId = beforeId,
                limit = pageSize
            )
            // sortedRemoteItems is kept before filtering because hasMore and nextBeforeId below
            // are based on it.
            val sortedRemoteItems = response.items.orEmpty()
                .map { message -> message.normalizedForChatUi() }
                .let { TimelineSortUtils.sortMessagesChronologically(it) }
            // Server items get the same filtering as cached rows, so a message hidden locally
            // stays hidden even though the server still returns it.
            val remoteItems = sortedRemoteItems
                .let { filterChatTimelineMessages(it) }
                .let { filterNotLocallyDeleted(it, chatId) }
            // The cache is read only for the first page, where it supplies local-only messages to
            // merge and a fallback when the server page is empty.
            val cachedItems = if (beforeId == null) {
                loadCachedMessages(chatId = chatId, beforeId = null, pageSize = pageSize)
            } else {
                emptyList()
            }
            // Older pages are taken from the server alone; local-only messages are merged only
            // into the newest page.
            val items = if (beforeId == null) {
                mergeRemoteMessagesWithLocalOnlyMessages(
                    remoteMessages = remoteItems,
                    cachedMessages = cachedItems
                )
            } else {
                remoteItems
            }
            // When the server has nothing to show for the first page but the cache does, the
            // cached page is returned and stored in memory. This return comes before the summary
            // cleanup and the upsert, so no DAO write happens on this path.
            if (beforeId == null && remoteItems.isEmpty() && cachedItems.isNotEmpty()) {
                val cachedPage = MessagePage(
                    items = cachedItems,
                    hasMore = cachedItems.size >= pageSize,
                    nextBeforeId = cachedItems.firstOrNull()?.id
                )
                ChatFirstScreenMessageMemoryCache.put(chatId, cachedPage)
                return Resource.success(cachedPage)
            }
            if (beforeId == null) {
                // Drop cached voice call summaries that the server now returns itself.
                val remoteSummaryKeys = remoteItems.mapNotNull(::voiceCallSummaryKey).toSet()
                // Deletes by row id, so a cached summary whose server copy has a different id is
                // removed; without this both rows would stay in the DAO.
                cachedItems
                    .filter { cached -> cached.isVoiceCallSummaryMessage() }
                    .filter { cached ->
                        val key = voiceCallSummaryKey(cached)
                        key != null && remoteSummaryKeys.contains(key)
                    }
                    .map { it.id }
                    .takeIf { it.isNotEmpty() }
                    ?.let { messageDao.deleteByMessageIds(chatId, it) }
            }
            // Everything shown on this page, merged local-only messages included, is written back
            // to the DAO.
            messageDao.upsertAll(items.map { it.toEntity(chatId) })
            val page = MessagePage(
                items = items,
                hasMore = response.has_more || sortedRemoteItems.isNotEmpty(),
                nextBeforeId = sortedRemoteItems.firstOrNull()?.id
            )
            // This check uses isNullOrBlank while the merge above tests beforeId == null, so a
            // blank beforeId fetches a page without the merge yet still replaces the memory
            // snapshot.
            if (beforeId.isNullOrBlank()) {
                ChatFirstScreenMessageMemoryCache.put(chatId, page)
            }
            Resource.success(page)
        } catch (throwable: Throwable) {
            Resource.error(throwable, throwable.toUserFacingMessage())
        }
    }

    override suspend fun persistLocalMessage(
        chatId: String,
        message: Message
    ): Resource<Unit> {
        return try {
            // Normalizing before the check lets the voice call turn test see the same shape that
            // timeline reads see.
            val normalizedMessage = message.normalizedForChatUi()
            // Voice call turn messages are reported as stored but never written, matching the
            // filter that removes them from every timeline read.
            if (normalizedMessage.isVoiceCallTurnMessage()) {
                return Resource.success(Unit)
            }
            messageDao.upsert(normalizedMessage.toEntity(chatId))
            Resource.success(Unit)
        } catch (throwable: Throwable) {
            Resource.error(throwable, throwable.toUserFacingMessage())
        }
    }

    private suspend fun loadCachedMessages(
        chatId: String,
        beforeId: String?,
        pageSize: Int
    ): List<Message> {
        // A null or blank beforeId reads the latest rows; otherwise rows before that id, each
        // limited to pageSize before any filtering.
        return (if (beforeId.isNullOrBlank()) {
            messageDao.getLatest(chatId, pageSize)
        } else {
            messageDao.getBefore(chatId, beforeId, pageSize)
        })
            .map { it.toModel() }
            .let { TimelineSortUtils.sortMessagesChronologically(it) }
            .let { filterChatTimelineMessages(it) }
            .let { filterNotLocallyDeleted(it, chatId) }
    }

    private fun filterNotLocallyDeleted(messages: List<Message>, chatId: String): List<Message> {
        // The deleted-id store is read on every call, so ids hidden between two reads take effect
        // on the next read.
        val deletedIds = locallyDeletedMessageStore.loadDeletedMessageIds(chatId)
        // An empty set returns the same list unchanged, without copying.
        if (deletedIds.isEmpty()) return messages
        return messages.filterNot { deletedIds.contains(it.id) }
    }

    private fun filterChatTimelineMessages(messages: List<Message>): List<Message> {
        // Voice call turn messages are excluded from every timeline list, whether it comes from
        // the server or from the cache.
        return messages.filterNot { it.isVoiceCallTurnMessage() }
    }

    private fun mergeRemoteMessagesWithLocalVoiceCallSummaries(
        remoteMessages: List<Message>,
        cachedMessages: List<Message>
    ): List<Message> {
        // Ids already on the server page; a cached summary with one of these ids is already
        // represented.
        val remoteIds = remoteMessages.mapTo(mutableSetOf()) { it.id }
        val localVoiceCallSummaries = cachedMessages
            .filter { it.isVoiceCallSummaryMessage() }
            .filter { it.id !in remoteIds }
            .filter { cached ->
                val key = voiceCallSummaryKey(cached)
                // A cached summary is kept when it has no key or when no server message has the
                // same key. For example, cached id "a" with key "k1" is dropped if the server
                // returns id "b" with key "k1".
                key.isNullOrBlank() || remoteMessages.none { remote ->
                    voiceCallSummaryKey(remote) == key
                }
            }
        // With nothing to add, the server list is returned as is and not re-sorted.
        if (localVoiceCallSummaries.isEmpty()) return remoteMessages
        // The added summaries are sorted into place so the merged list stays chronological.
        return TimelineSortUtils.sortMessagesChronologically(remoteMessages + localVoiceCallSummaries)
    }

    private fun mergeRemoteMessagesWithLocalOnlyMessages(
        remoteMessages: List<Message>,
        cachedMessages: List<Message>
    ): List<Message> {
        // Summaries are merged first, so the id set below covers both server messages and the
        // summaries just added.
        val withVoiceCallSummaries = mergeRemoteMessagesWithLocalVoiceCallSummaries(
            remoteMessages = remoteMessages,
            cachedMessages = cachedMessages
        )
        val remoteIds = withVoiceCallSummaries.mapTo(mutableSetOf()) { it.id }
        // Local input moderation notices exist only in the cache; one is added back unless a
        // message with the same id is already in the list.
        val localInputGuards = cachedMessages
            .filter { it.isLocalInputModerationMessage() }
            .filter { it.id !in remoteIds }
        if (localInputGuards.isEmpty()) return withVoiceCallSummaries
        return TimelineSortUtils.sortMessagesChronologically(withVoiceCallSummaries + localInputGuards)
    }

    private fun Message.isLocalInputModerationMessage(): Boolean {
        // Both flags must hold. For example, local_moderation "TRUE" with moderation_scope " Input
        // " matches, and moderation_scope "output" does not.
        return extra.booleanValue("local_moderation") &&
            extra.stringValue("moderation_scope").equals("input", ignoreCase = true)
    }

    private fun Map<String, Any?>.stringValue(key: String): String {
        // Strings are trimmed, numbers and booleans are turned into text, and a missing key, null
        // or any other type gives "".
        return when (val value = this[key]) {
            is String -> value.trim()
            is Number -> value.toString()
            is Boolean -> value.toString()
            else -> ""
        }
    }

    private fun Map<String, Any?>.booleanValue(key: String): Boolean {
        // A string counts only if it equals "true" ignoring case. A number counts when its integer
        // part is non-zero, so 2 is true and 0.5 becomes 0 and is false.
        return when (val value = this[key]) {
            is Boolean -> value
            is String -> value.equals("true", ignoreCase = true)
            is Number -> value.toInt() != 0
            else -> false
        }
    }

    override suspend fun sendMessage(
        chatId: String,
        clientMessageId: String,
        content: String,
        contentType: String,
        mediaUrl: String?,
        mediaIds: List<String>,
        extra: Map<String, Any?>?,
        replyOutputGate: ReplyOutputGatePayload?,
        turnReady: Boolean?
    ): Resource<SendMessageResult> {
        return try {
            // Only this call goes through the retry wrapper. Each retry sends the same request,
            // clientMessageId included.
            val response = retryAmbiguousChatTurnRequest {
                messageApiService.sendMessage(
                    chatId = chatId,
                    body = SendMessageRequest(
                        content = content,
                        contentType = contentType,
                        mediaUrl = mediaUrl,
                        mediaIds = mediaIds,
                        extra = extra,
                        clientMessageId = clientMessageId,
                        turnReady = turnReady,
                        replyOutputGate = replyOutputGate
                    )
                )
            }
            val normalizedUserMessage = response.userMessage.normalizedForChatUi()
            // Voice call turn messages are dropped before saving, so the caller never receives
            // one.
            val normalizedAssistantMessages = response.assistantMessages
                .map { it.normalizedForChatUi() }
                .filterNot { it.isVoiceCallTurnMessage() }
            // The user message is always stored, even when the assistant replies are held back.
            messageDao.upsert(normalizedUserMessage.toEntity(chatId))
            // With a "hold" output gate the assistant replies are returned to the caller but not
            // stored; commitReplyOutputGate stores the replies the server returns for the gate. A
            // null gate counts as not "hold".
            if (normalizedAssistantMessages.isNotEmpty() && replyOutputGate?.outputMode != "hold") {
                messageDao.upsertAll(normalizedAssistantMessages.map { it.toEntity(chatId) })
            }
            Resource.success(
                SendMessageResult(
                    userMessage = normalizedUserMessage,
                    assistantMessages = normalizedAssistantMessages,
                    action = response.decision?.action.orEmpty(),
                    state = response.state,
                    turnStatus = response.turnStatus,
                    membershipGuide = response.membershipGuide
                )
            )
        } catch (throwable: Throwable) {
            // Any failure, including the last one from the retry loop, becomes an error result;
            // nothing is thrown to the caller.
            Resource.error(
                throwable = throwable,
                message = throwable.toMessageRepositoryUserVisibleMessage()
            )
        }
    }

    override suspend fun uploadChatPhoto(
        fileName: String,
        bytes: ByteArray,
        mimeType: String
    ): Resource<UploadChatPhotoResponse> {
        return try {
            // The whole image is held in memory as the request body, sent as form field "file"
            // with the caller's file name.
            val body = bytes.toRequestBody(mimeType.toMediaType())
            val part = MultipartBody.Part.createFormData("file", fileName, body)
            // The upload response is returned as is; nothing is stored locally.
            Resource.success(messageApiService.uploadChatPhoto(part))
        } catch (throwable: Throwable) {
            Resource.error(
                throwable = throwable,
                message = throwable.toUserFacingMessage()
            )
        }
    }

    override suspend fun regenerateMessage(
        chatId: String,
        messageId: String
    ): Resource<RegenerateMessageResult> {
        return try {
            // No retry here, unlike sendMessage; one failure ends the call.
            val response = messageApiService.regenerateMessage(chatId, messageId)
            val normalizedUserMessage = response.userMessage.normalizedForChatUi()
            val normalizedAssistantMessages = response.assistantMessages
                .map { it.normalizedForChatUi() }
                .filterNot { it.isVoiceCallTurnMessage() }
            // Server-deleted rows are removed before the new messages are written, so a deleted id
            // that comes back in the response is written back as the current copy.
            if (response.deletedMessageIds.isNotEmpty()) {
                messageDao.deleteByMessageIds(chatId, response.deletedMessageIds)
            }
            messageDao.upsert(normalizedUserMessage.toEntity(chatId))
            if (normalizedAssistantMessages.isNotEmpty()) {
                messageDao.upsertAll(normalizedAssistantMessages.map { it.toEntity(chatId) })
            }
            Resource.success(
                RegenerateMessageResult(
                    userMessage = normalizedUserMessage,
                    assistantMessages = normalizedAssistantMessages,
                    deletedMessageIds = response.deletedMessageIds,
                    action = response.decision?.action.orEmpty()
                )
            )
        } catch (throwable: Throwable) {
            Resource.error(
                throwable = throwable,
                message = throwable.toMessageRepositoryUserVisibleMessage()
            )
        }
    }

    override suspend fun uploadAudio(
        file: File,
        mimeType: String
    ): Resource<UploadAudioResponse> {
        return try {
            // The file is passed as a request body without being read into memory first.
            val body = file.asRequestBody(mimeType.toMediaType())
            val part = MultipartBody.Part.createFormData(
                name = "file",
                filename = file.name.ifBlank { "voice.m4a" },
                body = body
            )
            Resource.success(messageApiService.uploadAudio(part))
        } catch (throwable: Throwable) {
            Resource.error(
                throwable = throwable,
                message = throwable.toMessageRepositoryUserVisibleMessage()
            )
        }
    }

    override suspend fun createVoiceCallMockSession(
        chatId: String
    ): Resource<VoiceCallMockSessionResponse> {
        return try {
            // The same client_capabilities value goes with every voice call request in this class
            // except ending a session.
            Resource.success(
                messageApiService.createVoiceCallMockSession(
                    chatId = chatId,
                    body = VoiceCallMockSessionRequest(client_capabilities = "1.0.1")
                )
            )
        } catch (throwable: Throwable) {
            // The error is first passed through toVoiceCallControlIfNeeded, and the result is both
            // the stored throwable and the source of the message text, so callers can tell that
            // case apart by type.
            val controlError = throwable.toVoiceCallControlIfNeeded()
            Resource.error(
                throwable = controlError,
                message = controlError.toMessageRepositoryUserVisibleMessage()
            )
        }
    }

    override suspend fun createVoiceCallTurn(
        sessionId: String,
        text: String?,
        clientMessageId: String?,
        audioB64: String?,
        mimeType: String?,
        durationSeconds: Double?,
        interruptedAssistantMessageId: String?,
        interruptedPlayedText: String?,
        interruptedPlayedCharCount: Int?,
        interruptedPlayedSegmentCount: Int?,
        bargeInConfirmed: Boolean?,
        bargeInStrongShort: Boolean?,
        localSpeechMs: Int?,
        localSpeechFrames: Int?,
        localVadSpeechFrames: Int?,
        localMaxAmplitude: Int?,
        localRmsAmplitude: Double?,
        localActiveRatio: Double?
    ): Resource<VoiceCallTurnResponse> {
        return try {
            // Nothing is stored locally; the turn response goes straight to the caller.
            Resource.success(
                messageApiService.createVoiceCallTurn(
                    sessionId = sessionId,
                    body = VoiceCallTurnRequest(
                        text = text,
                        audio_b64 = audioB64,
                        mime_type = mimeType,
                        format = mimeType,
                        duration_s = durationSeconds,
                        audio_duration_seconds = durationSeconds,
                        client_turn_id = clientMessageId,
                        interrupted_assistant_message_id = interruptedAssistantMessageId,
                        interrupted_played_text = interruptedPlayedText,
                        interrupted_played_char_count = interruptedPlayedCharCount,
                        interrupted_played_segment_count = interruptedPlayedSegmentCount,
                        barge_in_confirmed = bargeInConfirmed,
                        barge_in_strong_short = bargeInStrongShort,
                        local_speech_ms = localSpeechMs,
                        local_speech_frames = localSpeechFrames,
                        local_vad_speech_frames = localVadSpeechFrames,
                        local_max_amplitude = localMaxAmplitude,
                        local_rms_amplitude = localRmsAmplitude,
                        local_active_ratio = localActiveRatio,
                        client_capabilities = "1.0.1"
                    )
                )
            )
        } catch (throwable: Throwable) {
            val controlError = throwable.toVoiceCallControlIfNeeded()
            Resource.error(
                throwable = controlError,
                message = controlError.toMessageRepositoryUserVisibleMessage()
            )
        }
    }

    override suspend fun streamVoiceCallTurnAudio(
        sessionId: String,
        text: String?,
        clientMessageId: String?,
        audioB64: String?,
        mimeType: String?,
        durationSeconds: Double?,
        interruptedAssistantMessageId: String?,
        interruptedPlayedText: String?,
        interruptedPlayedCharCount: Int?,
        interruptedPlayedSegmentCount: Int?,
        bargeInConfirmed: Boolean?,
        bargeInStrongShort: Boolean?,
        localSpeechMs: Int?,
        localSpeechFrames: Int?,
        localVadSpeechFrames: Int?,
        localMaxAmplitude: Int?,
        localRmsAmplitude: Double?,
        localActiveRatio: Double?
    ): Resource<VoiceCallAudioStreamResponse> {
        return try {
            // This endpoint returns a raw response, so its status and body are checked here rather
            // than relying on an HttpException.
            val response = messageApiService.streamVoiceCallTurnAudio(
                sessionId = sessionId,
                body = VoiceCallTurnRequest(
                    text = text,
                    audio_b64 = audioB64,
                    mime_type = mimeType,
                    format = mimeType,
                    duration_s = durationSeconds,
                    audio_duration_seconds = durationSeconds,
                    client_turn_id = clientMessageId,
                    interrupted_assistant_message_id = interruptedAssistantMessageId,
                    interrupted_played_text = interruptedPlayedText,
                    interrupted_played_char_count = interruptedPlayedCharCount,
                    interrupted_played_segment_count = interruptedPlayedSegmentCount,
                    barge_in_confirmed = bargeInConfirmed,
                    barge_in_strong_short = bargeInStrongShort,
                    local_speech_ms = localSpeechMs,
                    local_speech_frames = localSpeechFrames,
                    local_vad_speech_frames = localVadSpeechFrames,
                    local_max_amplitude = localMaxAmplitude,
                    local_rms_amplitude = localRmsAmplitude,
                    local_active_ratio = localActiveRatio,
                    client_capabilities = "1.0.1",
                    playback_mode = "segmented"
                )
            )
            if (!response.isSuccessful) {
                // A failure while reading the error body gives "" instead of hiding the original
                // status.
                val errorBody = runCatching { response.errorBody()?.string() }.getOrNull().orEmpty()
                // Checks run in a fixed order: interrupt-only, no speech, TTS unavailable, then a
                // generic failure carrying the code and body. The first match decides which
                // exception the caller's error result holds.
                if (isVoiceCallInterruptOnlyError(response.code(), errorBody)) {
                    throw VoiceCallInterruptOnlyException(errorBody)
                }
                if (isVoiceCallNoSpeechError(response.code(), errorBody)) {
                    throw VoiceCallNoSpeechException(errorBody)
                }
                if (isVoiceCallTtsUnavailableError(response.code(), errorBody)) {
                    throw VoiceCallTtsUnavailableException(errorBody)
                }
                // error() throws IllegalStateException, which the catch below turns into an error
                // result like the typed exceptions.
                error("voice call audio stream failed code=${response.code()} body=$errorBody")
            }
            // A successful status with no body is still treated as a failure.
            val body = response.body() ?: error("voice call audio stream returned empty body")
            // Spoken text goes through decodeVoiceCallHeaderText and is kept even when it comes
            // out blank.
            val spokenText = decodeVoiceCallHeaderText(response.headers()["X-Voice-Call-Tts-Text-B64"])
            Resource.success(
                VoiceCallAudioStreamResponse(
                    body = body,
                    spokenText = spokenText,
                    mimeType = response.headers()["Content-Type"],
                    transport = response.headers()["X-Voice-Call-Tts-Transport"],
                    assistantMessageId = response.headers()["X-Voice-Call-Assistant-Message-Id"]
                        ?.trim()
                        ?.takeIf { it.isNotBlank() },
                    asrText = decodeVoiceCallHeaderText(response.headers()["X-Voice-Call-Asr-Text-B64"])
                        .takeIf { it.isNotBlank() }
                )
            )
        } catch (throwable: Throwable) {
            // Unlike createVoiceCallTurn, this catch does not apply toVoiceCallControlIfNeeded;
            // the thrown exception is kept as is.
            Resource.error(
                throwable = throwable,
                message = throwable.toMessageRepositoryUserVisibleMessage()
            )
        }
    }

    override suspend fun streamVoiceCallIdleTurnAudio(
        sessionId: String,
        stage: String?
    ): Resource<VoiceCallAudioStreamResponse> {
        return try {
            val response = messageApiService.streamVoiceCallIdleTurnAudio(
                sessionId = sessionId,
                body = VoiceCallIdleTurnRequest(
                    stage = stage,
                    client_capabilities = "1.0.1"
                )
            )
            // Only two failure kinds are told apart here, idle-not-ready and TTS unavailable,
            // checked in that order; every other code becomes a generic failure.
            if (!response.isSuccessful) {
                val errorBody = runCatching { response.errorBody()?.string() }.getOrNull().orEmpty()
                if (isVoiceCallIdleNotReadyError(response.code(), errorBody)) {
                    throw VoiceCallIdleNotReadyException(errorBody)
                }
                if (isVoiceCallTtsUnavailableError(response.code(), errorBody)) {
                    throw VoiceCallTtsUnavailableException(errorBody)
                }
                error("voice call idle turn failed code=${response.code()} body=$errorBody")
            }
            val body = response.body() ?: error("voice call idle turn returned empty body")
            val spokenText = decodeVoiceCallHeaderText(response.headers()["X-Voice-Call-Tts-Text-B64"])
            // Idle turns carry no user speech, so no recognized text is read from the headers.
            Resource.success(
                VoiceCallAudioStreamResponse(
                    body = body,
                    spokenText = spokenText,
                    mimeType = response.headers()["Content-Type"],
                    transport = response.headers()["X-Voice-Call-Tts-Transport"],
                    assistantMessageId = response.headers()["X-Voice-Call-Assistant-Message-Id"]
                        ?.trim()
                        ?.takeIf { it.isNotBlank() }
                )
            )
        } catch (throwable: Throwable) {
            Resource.error(
                throwable = throwable,
                message = throwable.toMessageRepositoryUserVisibleMessage()
            )
        }
    }

    override suspend fun createVoiceCallIdleTurn(
        sessionId: String,
        stage: String?
    ): Resource<VoiceCallTurnResponse> {
        return try {
            Resource.success(
                messageApiService.createVoiceCallIdleTurn(
                    sessionId = sessionId,
                    body = VoiceCallIdleTurnRequest(
                        stage = stage,
                        client_capabilities = "1.0.1"
                    )
                )
            )
        } catch (throwable: Throwable) {
            // Mapped through toVoiceCallControlIfNeeded as in the other non-streaming voice call
            // calls.
            val controlError = throwable.toVoiceCallControlIfNeeded()
            Resource.error(
                throwable = controlError,
                message = controlError.toMessageRepositoryUserVisibleMessage()
            )
        }
    }

    override suspend fun verifyVoiceCallBargeInVoiceprint(
        sessionId: String,
        audioB64: String?,
        mimeType: String?,
        durationSeconds: Double
    ): Resource<VoiceCallBargeInVoiceprintVerifyResponse> {
        return try {
            // The verification result is returned as is; nothing is stored locally.
            Resource.success(
                messageApiService.verifyVoiceCallBargeInVoiceprint(
                    sessionId = sessionId,
                    body = VoiceCallBargeInVoiceprintVerifyRequest(
                        audio_b64 = audioB64,
                        mime_type = mimeType,
                        duration_seconds = durationSeconds,
                        client_capabilities = "1.0.1"
                    )
                )
            )
        } catch (throwable: Throwable) {
            Resource.error(
                throwable = throwable,
                message = throwable.toMessageRepositoryUserVisibleMessage()
            )
        }
    }

    override suspend fun endVoiceCallSession(
        sessionId: String,
        endReason: String?
    ): Resource<VoiceCallEndResponse> {
        return try {
            // Ending a session stores nothing and, unlike the other voice call calls, sends no
            // client_capabilities.
            Resource.success(
                messageApiService.endVoiceCallSession(
                    sessionId = sessionId,
                    body = VoiceCallEndRequest(endReason = endReason)
                )
            )
        } catch (throwable: Throwable) {
            Resource.error(
                throwable = throwable,
                message = throwable.toMessageRepositoryUserVisibleMessage()
            )
        }
    }

    override suspend fun commitReplyOutputGate(
        chatId: String,
        gateId: String
    ): Resource<ReplyOutputGateControlResponse> {
        return try {
            val response = messageApiService.commitReplyOutputGate(chatId, gateId)
            // Replies are normalized and voice call turn messages dropped, as when sending.
            val normalizedAssistantMessages = response.assistant_messages
                .map { it.normalizedForChatUi() }
                .filterNot { it.isVoiceCallTurnMessage() }
            if (normalizedAssistantMessages.isNotEmpty()) {
                messageDao.upsertAll(normalizedAssistantMessages.map { it.toEntity(chatId) })
            }
            // The response is returned with the same filtered list that was stored, so what the
            // caller shows matches the DAO.
            Resource.success(response.copy(assistant_messages = normalizedAssistantMessages))
        } catch (throwable: Throwable) {
            Resource.error(
                throwable = throwable,
                message = throwable.toMessageRepositoryUserVisibleMessage()
            )
        }
    }

    override suspend fun discardReplyOutputGate(
        chatId: String,
        gateId: String
    ): Resource<Unit> {
        return try {
            // Discarding changes nothing locally; held replies were never stored by sendMessage.
            messageApiService.discardReplyOutputGate(chatId, gateId)
            Resource.success(Unit)
        } catch (throwable: Throwable) {
            Resource.error(
                throwable = throwable,
                message = throwable.toMessageRepositoryUserVisibleMessage()
            )
        }
    }

    override suspend fun accessImage(
        chatId: String,
        messageId: String,
        selectedMode: String?
    ): Resource<ImageAccessResponse> {
        return try {
            val response = messageApiService.accessImage(
                chatId = chatId,
                messageId = messageId,
                body = ImageAccessRequest(selectedMode = selectedMode)
            )
            // Updating the stored row happens inside the try, so a DAO failure here turns the
            // whole call into an error even though the server request succeeded.
            persistImageAccess(chatId, messageId, response)
            Resource.success(response)
        } catch (throwable: Throwable) {
            Resource.error(
                throwable = throwable,
                message = throwable.toMessageRepositoryUserVisibleMessage()
            )
        }
    }

    private suspend fun persistImageAccess(
        chatId: String,
        messageId: String,
        response: ImageAccessResponse
    ) {
        // The row is updated when the status is "ready" or an image URL came back. For example
        // status "pending" with no URL changes nothing, while "pending" with a URL is still
        // stored.
        if (response.status != "ready" && response.imageUrl.isNullOrBlank()) return
        // A message that is not cached locally, or whose row cannot be turned back into a model,
        // is left alone.
        val entity = messageDao.getByMessageId(chatId, messageId) ?: return
        val message = entity.toModel() ?: return
        messageDao.upsert(message.copyWithImageAccess(response).toEntity(chatId))
    }

    override suspend fun chargeVoicePlayback(
        chatId: String,
        messageId: String
    ): Resource<VoicePlaybackChargeResponse> {
        return try {
            val response = messageApiService.chargeVoicePlayback(chatId, messageId)
            persistVoicePlaybackMedia(chatId, messageId, response)
            Resource.success(response)
        } catch (throwable: Throwable) {
            Resource.error(
                throwable = throwable,
                message = throwable.toMessageRepositoryUserVisibleMessage()
            )
        }
    }

    private suspend fun persistVoicePlaybackMedia(
        chatId: String,
        messageId: String,
        response: VoicePlaybackChargeResponse
    ) {
        // The row is updated only if at least one of media URL, MIME type or duration came back; a
        // response with all three missing leaves it unchanged.
        if (response.mediaUrl.isNullOrBlank() && response.mimeType.isNullOrBlank() && response.audioDurationSeconds == null) {
            return
        }
        val entity = messageDao.getByMessageId(chatId, messageId) ?: return
        val message = entity.toModel() ?: return
        // Like image access, a DAO failure here turns an accepted charge into an error result.
        messageDao.upsert(message.copyWithVoicePlayback(response).toEntity(chatId))
    }

    override suspend fun refundVoicePlayback(
        chatId: String,
        messageId: String,
        playbackId: String?,
        reason: String?
    ): Resource<VoicePlaybackRefundResponse> {
        return try {
            // A refund updates nothing locally; the response is returned as is.
            Resource.success(
                messageApiService.refundVoicePlayback(
                    chatId = chatId,
                    messageId = messageId,
                    body = VoicePlaybackRefundRequest(
                        playbackId = playbackId,
                        reason = reason
                    )
                )
            )
        } catch (throwable: Throwable) {
            Resource.error(
                throwable = throwable,
                message = throwable.toMessageRepositoryUserVisibleMessage()
            )
        }
    }

    override suspend fun claimTransfer(
        chatId: String,
        messageId: String
    ): Resource<TransferActionResponse> {
        return try {
            val response = messageApiService.claimTransfer(chatId, messageId)
            // The server returns the updated transfer message, which replaces the cached copy.
            messageDao.upsert(response.message.normalizedForChatUi().toEntity(chatId))
            Resource.success(response)
        } catch (throwable: Throwable) {
            Resource.error(
                throwable = throwable,
                message = throwable.toMessageRepositoryUserVisibleMessage()
            )
        }
    }

    override suspend fun refundTransfer(
        chatId: String,
        messageId: String
    ): Resource<TransferActionResponse> {
        return try {
            val response = messageApiService.refundTransfer(chatId, messageId)
            // Same handling as claimTransfer: the server's updated message replaces the cached
            // row.
            messageDao.upsert(response.message.normalizedForChatUi().toEntity(chatId))
            Resource.success(response)
        } catch (throwable: Throwable) {
            Resource.error(
                throwable = throwable,
                message = throwable.toMessageRepositoryUserVisibleMessage()
            )
        }
    }

    override suspend fun unlockInnerOS(
        chatId: String,
        messageId: String,
        cost: Int
    ): Resource<InnerOSUnlockResponse> {
        return try {
            val response = messageApiService.unlockInnerOS(
                chatId = chatId,
                messageId = messageId,
                body = InnerOSUnlockRequest(cost = cost.coerceAtLeast(1))
            )
            // The unlocked message is stored only when the response includes one.
            response.message?.normalizedForChatUi()?.let { messageDao.upsert(it.toEntity(chatId)) }
            Resource.success(response)
        } catch (throwable: Throwable) {
            Resource.error(
                throwable = throwable,
                message = throwable.toMessageRepositoryUserVisibleMessage()
            )
        }
    }

    override suspend fun generateInnerOS(
        chatId: String,
        messageId: String,
        currentUserMessage: String?,
        currentAssistantReply: String?
    ): Resource<InnerOSGenerateResponse> {
        return try {
            val response = messageApiService.generateInnerOS(
                chatId = chatId,
                messageId = messageId,
                body = InnerOSGenerateRequest(
                    current_user_message = currentUserMessage,
                    current_assistant_reply = currentAssistantReply
                )
            )
            val data = response.data
            // This endpoint reports failure in its own code field as well as through HTTP; any
            // non-zero code or missing data counts as failure.
            if (response.code != 0 || data == null) {
                Resource.error(
                    message = toUserFacingErrorMessage(response.msg, "生成失败，请稍后重试")
                )
            } else {
                // On success the returned message, if any, replaces the cached copy.
                data.message?.normalizedForChatUi()?.let { messageDao.upsert(it.toEntity(chatId)) }
                Resource.success(data)
            }
        } catch (throwable: Throwable) {
            Resource.error(
                throwable = throwable,
                message = throwable.toMessageRepositoryUserVisibleMessage()
            )
        }
    }
}

/**
 * Total attempts including the first, so at most two retries.
 */
private const val CHAT_TURN_REQUEST_MAX_ATTEMPTS = 3
/**
 * Base delay, multiplied by the attempt number: 400 ms, then 800 ms.
 */
private const val CHAT_TURN_REQUEST_RETRY_DELAY_MS = 400L
