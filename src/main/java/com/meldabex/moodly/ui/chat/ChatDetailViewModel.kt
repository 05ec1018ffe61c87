package com.meldabex.moodly.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.core.TimelineSortUtils
import com.meldabex.moodly.data.model.ChatItem
import com.meldabex.moodly.data.model.ChatSettingsResponse
import com.meldabex.moodly.data.model.Message
import com.meldabex.moodly.data.model.SendMessageResult
import com.meldabex.moodly.data.model.StickerItem
import com.meldabex.moodly.data.model.StickerLibraryResponse
import com.meldabex.moodly.data.model.UploadChatPhotoResponse
import com.meldabex.moodly.data.model.copyWithImageAccess
import com.meldabex.moodly.data.model.copyWithVoicePlayback
import com.meldabex.moodly.data.model.extraInt
import com.meldabex.moodly.data.model.extraString
import com.meldabex.moodly.data.model.isLockedImage
import com.meldabex.moodly.data.repository.CandyRepository
import com.meldabex.moodly.data.repository.ChatRepository
import com.meldabex.moodly.data.repository.MessageRepository
import com.meldabex.moodly.data.repository.StickerRepository
import com.meldabex.moodly.data.repository.VoiceRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException

private const val MESSAGE_PAGE_SIZE = 20

/** After this many interrupted turns in a row the reply is no longer held. */
private const val MAX_HELD_INTERRUPTS = 2

/** A held reply is committed when the user has not typed for this long. */
private const val HELD_REPLY_IDLE_COMMIT_MS = 6_000L

/**
 * One chat: its summary, its timeline (the first screen from the cache, then the server, older
 * pages on demand), the composer text, sending, and every message action. Results the screen must
 * react to go out as [ChatDetailEvent]s.
 */
@HiltViewModel
class ChatDetailViewModel @Inject constructor(
    private val messageRepository: MessageRepository,
    private val chatRepository: ChatRepository,
    private val voiceRepository: VoiceRepository,
    private val candyRepository: CandyRepository,
    private val stickerRepository: StickerRepository,
    private val chatRefreshCoordinator: ChatRefreshCoordinator
) : ViewModel() {

    private var chatId: String = ""

    private val _chatSummary = MutableStateFlow<ChatItem?>(null)
    val chatSummary: StateFlow<ChatItem?> = _chatSummary.asStateFlow()

    private val _messages = MutableStateFlow<List<Message>>(emptyList())
    val messages: StateFlow<List<Message>> = _messages.asStateFlow()

    private val _isLoadingMessages = MutableStateFlow(false)
    val isLoadingMessages: StateFlow<Boolean> = _isLoadingMessages.asStateFlow()

    private val _hasMoreOlder = MutableStateFlow(false)
    val hasMoreOlder: StateFlow<Boolean> = _hasMoreOlder.asStateFlow()

    private val _isLoadingOlder = MutableStateFlow(false)
    val isLoadingOlder: StateFlow<Boolean> = _isLoadingOlder.asStateFlow()
    private var nextBeforeId: String? = null

    /** True while a sent turn waits for its reply. */
    private val _isReplying = MutableStateFlow(false)
    val isReplying: StateFlow<Boolean> = _isReplying.asStateFlow()
    private var sendsInFlight = 0

    private val _composerText = MutableStateFlow("")
    val composerText: StateFlow<String> = _composerText.asStateFlow()

    private val _imageAccessLoadingIds = MutableStateFlow<Set<String>>(emptySet())
    val imageAccessLoadingIds: StateFlow<Set<String>> = _imageAccessLoadingIds.asStateFlow()

    private val _innerOSUnlockLoadingIds = MutableStateFlow<Set<String>>(emptySet())
    val innerOSUnlockLoadingIds: StateFlow<Set<String>> = _innerOSUnlockLoadingIds.asStateFlow()

    private val _collapsedInnerOSMessageIds = MutableStateFlow<Set<String>>(emptySet())
    val collapsedInnerOSMessageIds: StateFlow<Set<String>> = _collapsedInnerOSMessageIds.asStateFlow()

    /** The user message whose replies were regenerated: the divider goes under it. */
    private val _regenerationDividerAnchorId = MutableStateFlow<String?>(null)
    val regenerationDividerAnchorId: StateFlow<String?> = _regenerationDividerAnchorId.asStateFlow()

    private val _stickerLibrary = MutableStateFlow<StickerLibraryResponse?>(null)
    val stickerLibrary: StateFlow<StickerLibraryResponse?> = _stickerLibrary.asStateFlow()

    private val _isAddingSticker = MutableStateFlow(false)
    val isAddingSticker: StateFlow<Boolean> = _isAddingSticker.asStateFlow()

    private val _chatSettings = MutableStateFlow<ChatSettingsResponse?>(null)
    val chatSettings: StateFlow<ChatSettingsResponse?> = _chatSettings.asStateFlow()

    private val _quickCandyRecharge = MutableStateFlow(QuickCandyRechargeUiState())
    val quickCandyRecharge: StateFlow<QuickCandyRechargeUiState> = _quickCandyRecharge.asStateFlow()

    private val _events = MutableSharedFlow<ChatDetailEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<ChatDetailEvent> = _events.asSharedFlow()

    private var activeGate: ReplyOutputGateContext? = null
    private var heldReplyCommitJob: Job? = null
    private var lastTextSend: Pair<String, Long>? = null

    /** Loads the chat once per chat id: summary, first screen, settings, stickers and balances. */
    fun start(chatId: String) {
        if (chatId.isBlank() || this.chatId == chatId) return
        this.chatId = chatId
        viewModelScope.launch {
            (chatRepository.getChat(chatId) as? Resource.Success)?.let { _chatSummary.value = it.data }
        }
        viewModelScope.launch { ensureChatVoiceConfig(chatId) }
        viewModelScope.launch {
            (stickerRepository.getLibrary() as? Resource.Success)?.let { _stickerLibrary.value = it.data }
        }
        refreshQuickCandyBalance()
        loadFirstScreen(chatId)
    }

    private fun loadFirstScreen(chatId: String) {
        viewModelScope.launch {
            _isLoadingMessages.value = true
            val snapshot = messageRepository.firstScreenMemorySnapshot(chatId)
            if (snapshot != null) {
                val hiddenIds = messageRepository.locallyDeletedMessageIds(chatId)
                _messages.value = snapshot.items.filterNot { it.id in hiddenIds }
            } else {
                (messageRepository.fetchCachedMessages(chatId, null, MESSAGE_PAGE_SIZE) as? Resource.Success)
                    ?.let { if (_messages.value.isEmpty()) _messages.value = it.data.items }
            }
            refreshMessages()
            _isLoadingMessages.value = false
        }
    }

    /** Reloads the newest page from the server (e.g. after a voice call left its summary). */
    fun reloadMessages() {
        viewModelScope.launch { refreshMessages() }
    }

    /** Reloads the newest page from the server, keeping the older pages and unsent local messages. */
    private suspend fun refreshMessages() {
        val id = chatId.ifBlank { return }
        when (val result = messageRepository.fetchMessages(id, null, MESSAGE_PAGE_SIZE)) {
            is Resource.Success -> {
                val page = result.data
                val oldest = page.items.firstOrNull()?.createdAt ?: Long.MAX_VALUE
                _messages.update { current ->
                    val kept = current.filter { it.createdAt < oldest || it.extra["local_pending"] == true }
                    mergeMessages(kept, page.items)
                }
                if (nextBeforeId == null) {
                    nextBeforeId = page.nextBeforeId
                    _hasMoreOlder.value = page.hasMore
                }
            }
            is Resource.Error -> _events.emit(ChatDetailEvent.ShowToast(result.message ?: "消息加载失败，请稍后重试"))
            Resource.Loading -> Unit
        }
    }

    fun onVoiceTranscriptRefresh(message: Message) {
        reloadMessages()
    }

    /** The page before the oldest loaded message. */
    fun loadOlderMessages() {
        val id = chatId
        val beforeId = nextBeforeId
        if (id.isBlank() || beforeId == null || !_hasMoreOlder.value || _isLoadingOlder.value) return
        _isLoadingOlder.value = true
        viewModelScope.launch {
            when (val result = messageRepository.fetchMessages(id, beforeId, MESSAGE_PAGE_SIZE)) {
                is Resource.Success -> {
                    _messages.update { mergeMessages(it, result.data.items) }
                    nextBeforeId = result.data.nextBeforeId
                    _hasMoreOlder.value = result.data.hasMore && result.data.nextBeforeId != null
                }
                is Resource.Error -> _events.emit(ChatDetailEvent.ShowToast(result.message ?: "消息加载失败，请稍后重试"))
                Resource.Loading -> Unit
            }
            _isLoadingOlder.value = false
        }
    }

    /**
     * Typing while a turn's reply is not shown yet marks it (inputDetected), so the reply is held;
     * an emptied composer commits a held reply.
     */
    fun updateComposerText(text: String) {
        _composerText.value = text
        val gate = activeGate ?: return
        if (gate.phase != ReplyOutputGatePhase.Sending && gate.phase != ReplyOutputGatePhase.Holding) return
        if (text.isNotBlank()) {
            gate.inputDetected = true
            if (gate.phase == ReplyOutputGatePhase.Holding) scheduleHeldReplyCommit(gate)
        } else if (gate.phase == ReplyOutputGatePhase.Holding) {
            commitGate(gate)
        }
    }

    suspend fun uploadChatPhoto(
        fileName: String,
        fileBytes: ByteArray,
        mimeType: String
    ): Resource<UploadChatPhotoResponse> = messageRepository.uploadChatPhoto(fileName, fileBytes, mimeType)

    /**
     * Sends one message. It shows at once as a pending local message; a text turn goes with a
     * reply gate. A failed text send gives its text back as a draft with the error.
     */
    fun sendMessage(
        chatId: String,
        text: String,
        type: String = "text",
        mediaUrl: String? = null,
        photoMediaIds: List<String> = emptyList(),
        extras: Map<String, Any> = emptyMap(),
        photoBurstDisplayText: String = "",
        allowDuplicateTextSend: Boolean = false,
        photoBurst: Boolean = false
    ) {
        val content = if (type == "text") text.trim() else text
        if (chatId.isBlank() || (type == "text" && content.isBlank())) return
        val now = System.currentTimeMillis()
        if (type == "text" && !allowDuplicateTextSend) {
            val last = lastTextSend
            if (last != null && last.first == content && now - last.second < 1_000L) return
            lastTextSend = content to now
        }
        val clientMessageId = UUID.randomUUID().toString()
        val gate = if (type == "text") openReplyGate(chatId, clientMessageId, content) else null
        val localMessage = Message(
            id = "local_$clientMessageId",
            role = "user",
            content = if (photoBurst) photoBurstDisplayText.ifBlank { content } else content,
            contentType = type,
            mediaUrl = mediaUrl,
            createdAt = now,
            extra = extras + mapOf("local_pending" to true, "client_media_ids" to photoMediaIds)
        )
        _messages.update { mergeMessages(it, listOf(localMessage)) }
        setReplying(+1)
        viewModelScope.launch {
            val result = messageRepository.sendMessage(
                chatId = chatId,
                clientMessageId = clientMessageId,
                content = content,
                contentType = type,
                mediaUrl = mediaUrl,
                mediaIds = photoMediaIds,
                extra = extras,
                replyOutputGate = gate?.toPayload(),
                turnReady = true
            )
            _messages.update { list -> list.filterNot { it.id == localMessage.id } }
            when (result) {
                is Resource.Success -> {
                    val sent = result.data
                    _messages.update { mergeMessages(it, listOf(sent.userMessage)) }
                    if (gate != null && gate.mode == ReplyOutputGateMode.Hold) {
                        onHeldTurnAnswered(gate, sent)
                    } else {
                        showReplies(sent.assistantMessages)
                    }
                    _events.emit(ChatDetailEvent.MessageSendSucceeded(clientMessageId))
                    sent.membershipGuide?.let { _events.emit(ChatDetailEvent.ShowMembershipGuide(it)) }
                    chatRefreshCoordinator.requestListReload()
                }
                is Resource.Error -> {
                    gate?.phase = ReplyOutputGatePhase.Discarded
                    val error = result.message ?: "发送失败，请稍后重试"
                    when {
                        isCandyShort(result.throwable) -> emitCandyInsufficient(CandyInsufficientSource.Message)
                        isInputRejected(result.throwable) -> persistInputModerationNotice(chatId, error)
                    }
                    if (type == "text") {
                        _events.emit(ChatDetailEvent.RestoreDraft(input = text, message = error))
                    } else {
                        // Photos, stickers and voices stay as a failed message that a tap sends again.
                        val failed = localMessage.copy(extra = localMessage.extra + ("delivery_status" to "failed"))
                        _messages.update { mergeMessages(it, listOf(failed)) }
                        _events.emit(ChatDetailEvent.ShowToast(error))
                    }
                }
                Resource.Loading -> Unit
            }
            setReplying(-1)
        }
    }

    /** Sends a failed photo, sticker or voice message again. */
    fun retryDelivery(chatId: String, message: Message) {
        if (message.extra["delivery_status"] != "failed") return
        _messages.update { list -> list.filterNot { it.id == message.id } }
        val extras = message.extra
            .filterKeys { it !in setOf("local_pending", "delivery_status", "client_media_ids") }
            .filterValues { it != null }
            .mapValues { it.value as Any }
        sendMessage(
            chatId = chatId,
            text = message.content,
            type = message.contentType,
            mediaUrl = message.mediaUrl,
            photoMediaIds = (message.extra["client_media_ids"] as? List<*>)?.filterIsInstance<String>().orEmpty(),
            extras = extras,
            photoBurstDisplayText = message.content,
            allowDuplicateTextSend = true,
            photoBurst = message.contentType == "image"
        )
    }

    fun sendSticker(chatId: String, sticker: StickerItem) {
        sendMessage(
            chatId = chatId,
            text = "[表情] ${sticker.name}".trim(),
            type = "sticker",
            mediaUrl = sticker.url,
            extras = mapOf("sticker_id" to sticker.id, "sticker_name" to sticker.name),
            allowDuplicateTextSend = true
        )
    }

    /** Uploads a recorded voice and sends it as a "voice" message. */
    fun sendVoiceMessage(chatId: String, file: File, durationSeconds: Double) {
        viewModelScope.launch {
            when (val upload = messageRepository.uploadAudio(file, "audio/mp4")) {
                is Resource.Success -> sendMessage(
                    chatId = chatId,
                    text = "[语音]",
                    type = "voice",
                    mediaUrl = upload.data.url,
                    photoMediaIds = listOfNotNull(upload.data.mediaId.takeIf { it.isNotBlank() }),
                    extras = mapOf("duration_seconds" to (upload.data.durationSeconds ?: durationSeconds)),
                    allowDuplicateTextSend = true
                )
                is Resource.Error -> _events.emit(ChatDetailEvent.ShowToast(upload.message ?: "语音上传失败，请稍后重试"))
                Resource.Loading -> Unit
            }
            file.delete()
        }
    }

    /** The user pokes the character: a "nudge" message, which the character answers. */
    fun pokeCharacter(chatId: String) {
        sendMessage(chatId = chatId, text = "[拍一拍]", type = "nudge", allowDuplicateTextSend = true)
    }

    /** Hides messages on this device only; the server keeps them. */
    fun deleteMessage(chatId: String, message: Message) {
        viewModelScope.launch {
            when (val result = messageRepository.hideMessagesLocally(chatId, listOf(message.id))) {
                is Resource.Success -> {
                    _messages.update { list -> list.filterNot { it.id in result.data } }
                    _events.emit(ChatDetailEvent.ShowToast("已删除"))
                }
                is Resource.Error -> _events.emit(ChatDetailEvent.ShowToast(result.message ?: "删除失败"))
                Resource.Loading -> Unit
            }
        }
    }

    /** Replaces the character's last reply with a new one; the divider marks it. */
    fun regenerateMessage(chatId: String, message: Message) {
        setReplying(+1)
        viewModelScope.launch {
            when (val result = messageRepository.regenerateMessage(chatId, message.id)) {
                is Resource.Success -> {
                    val regenerated = result.data
                    _messages.update { list ->
                        mergeMessages(
                            list.filterNot { it.id in regenerated.deletedMessageIds },
                            listOf(regenerated.userMessage) + regenerated.assistantMessages
                        )
                    }
                    _regenerationDividerAnchorId.value = regenerated.userMessage.id
                    if (regenerated.assistantMessages.isNotEmpty()) {
                        _events.emit(ChatDetailEvent.PerformIncomingMessageCue)
                    }
                }
                is Resource.Error -> _events.emit(ChatDetailEvent.ShowToast(result.message ?: "重新生成失败，请稍后重试"))
                Resource.Loading -> Unit
            }
            setReplying(-1)
        }
    }

    /** A locked image asks how to open it; an open one has nothing more to do. */
    fun onImageClick(message: Message) {
        if (!message.isLockedImage() || message.id in _imageAccessLoadingIds.value) return
        _events.tryEmit(ChatDetailEvent.ShowImageAccessChoice(message.id, message.extraInt("cost") ?: 0))
    }

    fun accessImage(chatId: String, messageId: String, selectedMode: String?) {
        if (messageId in _imageAccessLoadingIds.value) return
        _imageAccessLoadingIds.update { it + messageId }
        viewModelScope.launch {
            when (val result = messageRepository.accessImage(chatId, messageId, selectedMode)) {
                is Resource.Success -> {
                    val access = result.data
                    _messages.update { list ->
                        list.map { if (it.id == messageId) it.copyWithImageAccess(access) else it }
                    }
                    access.balance?.let { balance -> _quickCandyRecharge.update { it.copy(balance = balance) } }
                }
                is Resource.Error -> if (isCandyShort(result.throwable)) {
                    emitCandyInsufficient(CandyInsufficientSource.ImageAccess)
                } else {
                    _events.emit(ChatDetailEvent.ShowToast(result.message ?: "图片打开失败，请稍后重试"))
                }
                Resource.Loading -> Unit
            }
            _imageAccessLoadingIds.update { it - messageId }
        }
    }

    /**
     * Claims the character's transfer; a message marked with extra "transfer_action" = "refund"
     * (the bubble's refund button) gives it back instead.
     */
    fun onTransferClick(chatId: String, message: Message) {
        val refund = message.extra["transfer_action"] == "refund"
        viewModelScope.launch {
            val result = if (refund) {
                messageRepository.refundTransfer(chatId, message.id)
            } else {
                messageRepository.claimTransfer(chatId, message.id)
            }
            when (result) {
                is Resource.Success -> {
                    _messages.update { mergeMessages(it, listOf(result.data.message)) }
                    result.data.balance?.let { balance -> _quickCandyRecharge.update { it.copy(balance = balance) } }
                    _events.emit(ChatDetailEvent.ShowToast(if (refund) "已退还" else "已领取"))
                }
                is Resource.Error -> _events.emit(ChatDetailEvent.ShowToast(result.message ?: "操作失败，请稍后重试"))
                Resource.Loading -> Unit
            }
        }
    }

    /**
     * The inner OS of a reply: generated on the first click, unlocked at its cost on the next, and
     * collapsed or expanded once open.
     */
    fun onInnerOSClick(chatId: String, message: Message) {
        val innerOS = message.extra["inner_os"] as? Map<*, *>
        when (innerOS?.get("status")) {
            "unlocked" -> toggleInnerOSCollapse(message)
            "locked" -> unlockInnerOS(chatId, message, (innerOS["cost"] as? Number)?.toInt() ?: 1)
            else -> generateInnerOS(chatId, message)
        }
    }

    fun toggleInnerOSCollapse(message: Message) {
        _collapsedInnerOSMessageIds.update { ids -> if (message.id in ids) ids - message.id else ids + message.id }
    }

    private fun generateInnerOS(chatId: String, message: Message) {
        if (message.id in _innerOSUnlockLoadingIds.value) return
        val list = _messages.value
        val userMessage = list.take(list.indexOfFirst { it.id == message.id }.coerceAtLeast(0))
            .lastOrNull { it.role == "user" }
        _innerOSUnlockLoadingIds.update { it + message.id }
        viewModelScope.launch {
            when (val result = messageRepository.generateInnerOS(chatId, message.id, userMessage?.content, message.content)) {
                is Resource.Success -> result.data.message?.let { updated -> _messages.update { mergeMessages(it, listOf(updated)) } }
                is Resource.Error -> _events.emit(ChatDetailEvent.ShowToast(result.message ?: "生成失败，请稍后重试"))
                Resource.Loading -> Unit
            }
            _innerOSUnlockLoadingIds.update { it - message.id }
        }
    }

    private fun unlockInnerOS(chatId: String, message: Message, cost: Int) {
        if (message.id in _innerOSUnlockLoadingIds.value) return
        _innerOSUnlockLoadingIds.update { it + message.id }
        viewModelScope.launch {
            when (val result = messageRepository.unlockInnerOS(chatId, message.id, cost)) {
                is Resource.Success -> {
                    result.data.message?.let { updated -> _messages.update { mergeMessages(it, listOf(updated)) } }
                    result.data.balance?.let { balance -> _quickCandyRecharge.update { it.copy(balance = balance) } }
                    _collapsedInnerOSMessageIds.update { it - message.id }
                }
                is Resource.Error -> if (isCandyShort(result.throwable)) {
                    emitCandyInsufficient(CandyInsufficientSource.InnerOS)
                } else {
                    _events.emit(ChatDetailEvent.ShowToast(result.message ?: "解锁失败，请稍后重试"))
                }
                Resource.Loading -> Unit
            }
            _innerOSUnlockLoadingIds.update { it - message.id }
        }
    }

    /** Charges a locked voice; the charged message comes back with its media and plays. */
    fun chargeVoicePlayback(chatId: String, message: Message) {
        viewModelScope.launch {
            when (val result = messageRepository.chargeVoicePlayback(chatId, message.id)) {
                is Resource.Success -> {
                    _messages.update { list ->
                        list.map { if (it.id == message.id) it.copyWithVoicePlayback(result.data) else it }
                    }
                    _quickCandyRecharge.update { it.copy(balance = result.data.balance) }
                }
                is Resource.Error -> if (isCandyShort(result.throwable)) {
                    emitCandyInsufficient(CandyInsufficientSource.VoicePlayback)
                } else {
                    _events.emit(ChatDetailEvent.ShowToast(result.message ?: "语音解锁失败，请稍后重试"))
                }
                Resource.Loading -> Unit
            }
        }
    }

    /** A charged voice that failed to play is refunded. */
    fun refundVoicePlayback(chatId: String, message: Message, error: Throwable) {
        val playbackId = message.extraString("playback_id") ?: return
        viewModelScope.launch {
            when (val result = messageRepository.refundVoicePlayback(chatId, message.id, playbackId, error.message ?: "playback_failed")) {
                is Resource.Success -> {
                    _events.emit(ChatDetailEvent.ShowToast("语音播放失败，糖果已退还"))
                    refreshQuickCandyBalance()
                }
                is Resource.Error -> _events.emit(ChatDetailEvent.ShowToast(result.message ?: "退还失败"))
                Resource.Loading -> Unit
            }
        }
    }

    /** The stickers the user added go to the library; the image is uploaded first. */
    fun addSticker(name: String, keyword: String, fileName: String, bytes: ByteArray, mimeType: String, onAdded: () -> Unit) {
        if (_isAddingSticker.value) return
        _isAddingSticker.value = true
        viewModelScope.launch {
            val uploaded = messageRepository.uploadChatPhoto(fileName, bytes, mimeType)
            val result = if (uploaded is Resource.Success) {
                stickerRepository.addSticker(name.trim().ifBlank { "表情" }, keyword.trim(), uploaded.data.mediaUrl)
            } else {
                Resource.error(message = (uploaded as? Resource.Error)?.message)
            }
            when (result) {
                is Resource.Success -> {
                    _stickerLibrary.value = result.data
                    onAdded()
                }
                is Resource.Error -> _events.emit(ChatDetailEvent.ShowToast(result.message ?: "添加表情失败"))
                Resource.Loading -> Unit
            }
            _isAddingSticker.value = false
        }
    }

    fun removeSticker(sticker: StickerItem) {
        viewModelScope.launch {
            when (val result = stickerRepository.removeSticker(sticker.id)) {
                is Resource.Success -> _stickerLibrary.value = result.data
                is Resource.Error -> _events.emit(ChatDetailEvent.ShowToast(result.message ?: "删除表情失败"))
                Resource.Loading -> Unit
            }
        }
    }

    /** The chat's settings, voice among them (GET api/chats/{chatId}/settings). */
    suspend fun ensureChatVoiceConfig(chatId: String): ChatVoiceConfigResult =
        when (val result = voiceRepository.getChatSettings(chatId)) {
            is Resource.Success -> {
                _chatSettings.value = result.data
                ChatVoiceConfigResult.Loaded(result.data.voiceId)
            }
            else -> ChatVoiceConfigResult.Failed
        }

    fun refreshQuickCandyBalance() {
        viewModelScope.launch { loadBalances() }
    }

    fun refreshVoiceCallSecondsBalance() {
        viewModelScope.launch { loadBalances() }
    }

    private suspend fun loadBalances() {
        _quickCandyRecharge.update { it.copy(isLoading = true) }
        val result = candyRepository.getBalance()
        _quickCandyRecharge.update { state ->
            if (result is Resource.Success) {
                state.copy(balance = result.data.balance, voiceCallSecondsBalance = result.data.voiceCallSeconds, isLoading = false)
            } else {
                state.copy(isLoading = false)
            }
        }
    }

    private suspend fun emitCandyInsufficient(source: CandyInsufficientSource) {
        loadBalances()
        _events.emit(ChatDetailEvent.ShowCandyInsufficient(_quickCandyRecharge.value.balance, source))
    }

    // The reply gate.

    /**
     * A new text while the previous turn's reply is not shown, with the user typing since, interrupts
     * that turn: its reply is discarded. The new turn is held, unless the turns were interrupted too
     * often in a row.
     */
    private fun openReplyGate(chatId: String, clientMessageId: String, content: String): ReplyOutputGateContext {
        val previous = activeGate
        val interrupted = previous != null && previous.inputDetected &&
            (previous.phase == ReplyOutputGatePhase.Sending || previous.phase == ReplyOutputGatePhase.Holding)
        if (interrupted) discardGate(chatId, previous!!)
        val interruptCount = if (interrupted) previous!!.interruptCount + 1 else 0
        return ReplyOutputGateContext(
            gateId = UUID.randomUUID().toString(),
            mode = if (interruptCount >= MAX_HELD_INTERRUPTS) ReplyOutputGateMode.Commit else ReplyOutputGateMode.Hold,
            interruptCount = interruptCount,
            localMessageId = "local_$clientMessageId",
            baselineCharacterMessageId = _messages.value.lastOrNull { it.role == "assistant" }?.id,
            content = content,
            phase = ReplyOutputGatePhase.Sending
        ).also { activeGate = it }
    }

    /** The held turn's reply came: shown at once unless the user is typing, or dropped if discarded. */
    private fun onHeldTurnAnswered(gate: ReplyOutputGateContext, result: SendMessageResult) {
        gate.result = result
        when {
            gate.phase == ReplyOutputGatePhase.Discarded -> viewModelScope.launch {
                messageRepository.discardReplyOutputGate(chatId, gate.gateId)
            }
            !gate.inputDetected -> commitGate(gate)
            else -> {
                gate.phase = ReplyOutputGatePhase.Holding
                scheduleHeldReplyCommit(gate)
            }
        }
    }

    private fun scheduleHeldReplyCommit(gate: ReplyOutputGateContext) {
        heldReplyCommitJob?.cancel()
        heldReplyCommitJob = viewModelScope.launch {
            delay(HELD_REPLY_IDLE_COMMIT_MS)
            if (gate.phase == ReplyOutputGatePhase.Holding) commitGate(gate)
        }
    }

    private fun commitGate(gate: ReplyOutputGateContext) {
        gate.phase = ReplyOutputGatePhase.Committed
        val id = chatId
        viewModelScope.launch {
            when (val result = messageRepository.commitReplyOutputGate(id, gate.gateId)) {
                is Resource.Success -> showReplies(result.data.assistant_messages)
                is Resource.Error -> _events.emit(ChatDetailEvent.ShowToast(result.message ?: "回复加载失败，请稍后重试"))
                Resource.Loading -> Unit
            }
        }
    }

    private fun discardGate(chatId: String, gate: ReplyOutputGateContext) {
        val answered = gate.phase == ReplyOutputGatePhase.Holding
        gate.phase = ReplyOutputGatePhase.Discarded
        // A turn still on its way is discarded when its answer comes (onHeldTurnAnswered).
        if (answered) viewModelScope.launch { messageRepository.discardReplyOutputGate(chatId, gate.gateId) }
    }

    private suspend fun showReplies(replies: List<Message>) {
        if (replies.isEmpty()) return
        _messages.update { mergeMessages(it, replies) }
        _events.emit(ChatDetailEvent.PerformIncomingMessageCue)
    }

    // Helpers.

    private fun setReplying(delta: Int) {
        sendsInFlight = (sendsInFlight + delta).coerceAtLeast(0)
        _isReplying.value = sendsInFlight > 0
    }

    /** [incoming] replaces messages of the same id; the result is in time order. */
    private fun mergeMessages(current: List<Message>, incoming: List<Message>): List<Message> {
        val incomingIds = incoming.mapTo(mutableSetOf()) { it.id }
        return TimelineSortUtils.sortMessagesChronologically(current.filterNot { it.id in incomingIds } + incoming)
    }

    private fun isCandyShort(throwable: Throwable?): Boolean = (throwable as? HttpException)?.code() == 402

    private fun isInputRejected(throwable: Throwable?): Boolean = (throwable as? HttpException)?.code() == 422

    /** A refused text leaves a notice that exists on this device only. */
    private suspend fun persistInputModerationNotice(chatId: String, error: String) {
        val notice = Message(
            id = "local_moderation_${UUID.randomUUID()}",
            role = "system",
            content = error,
            contentType = "text",
            createdAt = System.currentTimeMillis(),
            extra = mapOf("local_moderation" to true, "moderation_scope" to "input")
        )
        messageRepository.persistLocalMessage(chatId, notice)
        _messages.update { mergeMessages(it, listOf(notice)) }
    }
}
