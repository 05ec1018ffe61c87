/*
 * Drives one chat screen. start loads the summary, voice settings, sticker library, balances and
 * timeline; later calls send, reload and act on messages through MessageRepository and the other
 * repositories. The timeline lives in messages, and every change passes through merge, which
 * replaces entries by id and re-sorts them. Outcomes the screen reacts to (toasts, draft restores,
 * candy prompts, cues) go out on events. Text sends pass through a reply gate that may hold the
 * assistant's reply while the user keeps typing, then commit or discard it on the server. Paid
 * actions turn an HTTP 402 into a candy shortfall prompt and copy any returned balance into
 * quickCandyRecharge.
 */
package com.meldabex.moodly.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.core.TimelineSortUtils
import com.meldabex.moodly.data.model.*
import com.meldabex.moodly.data.repository.*
import com.meldabex.moodly.ui.screens.AndroidVoiceRecorderSession
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import retrofit2.HttpException

/**
 * Used for both the newest page and each older page.
 */
private const val MESSAGE_PAGE_SIZE = 20

/** After this many interrupted turns in a row the reply is no longer held. */
private const val MAX_HELD_INTERRUPTS = 2

/** A held reply is committed when the user has not typed for this long. */
private const val HELD_REPLY_IDLE_COMMIT_MS = 6_000L

/** One chat: its summary, timeline, composer, sending and message actions; results go out as [events]. */
@HiltViewModel
class ChatDetailViewModel @Inject constructor(
    private val messageRepository: MessageRepository,
    private val chatRepository: ChatRepository,
    private val voiceRepository: VoiceRepository,
    private val candyRepository: CandyRepository,
    private val stickerRepository: StickerRepository,
    private val chatRefreshCoordinator: ChatRefreshCoordinator
) : ViewModel() {
    /**
     * Empty until start. refreshMessages and the gate calls use this field, while most actions use
     * the chatId passed to them.
     */
    private var chatId = ""
    val chatSummary = MutableStateFlow<ChatItem?>(null)
    val messages = MutableStateFlow<List<Message>>(emptyList())
    val isLoadingMessages = MutableStateFlow(false)
    val hasMoreOlder = MutableStateFlow(false)
    val isLoadingOlder = MutableStateFlow(false)
    /**
     * Cursor for older pages. It is null before the first page arrives or once the server gives no
     * further cursor.
     */
    private var nextBeforeId: String? = null
    val isReplying = MutableStateFlow(false)
    /**
     * Counts sends and regenerations in flight; isReplying stays true while it is above zero.
     */
    private var sendsInFlight = 0
    val imageAccessLoadingIds = MutableStateFlow<Set<String>>(emptySet())
    val innerOSUnlockLoadingIds = MutableStateFlow<Set<String>>(emptySet())
    val collapsedInnerOSMessageIds = MutableStateFlow<Set<String>>(emptySet())
    val regenerationDividerAnchorId = MutableStateFlow<String?>(null)
    val stickerLibrary = MutableStateFlow<StickerLibraryResponse?>(null)
    val chatSettings = MutableStateFlow<ChatSettingsResponse?>(null)
    val quickCandyRecharge = MutableStateFlow(QuickCandyRechargeUiState())
    /**
     * There is no replay, so events emitted while nothing collects are lost. The buffer lets
     * tryEmit succeed while it has room.
     */
    val events = MutableSharedFlow<ChatDetailEvent>(extraBufferCapacity = 16)

    /**
     * The gate of the latest text send. openReplyGate replaces it on each new text send.
     */
    private var activeGate: ReplyOutputGateContext? = null
    /**
     * Holds at most one pending idle commit, because each scheduling cancels the previous one.
     */
    private var heldReplyCommitJob: Job? = null
    /**
     * Content and time of the last text send that passed the duplicate guard.
     */
    private var lastTextSend: Pair<String, Long>? = null

    fun start(chatId: String) {
        // A blank id or a repeat of the current id is ignored, so each chat loads once per view
        // model.
        if (chatId.isBlank() || this.chatId == chatId) return
        this.chatId = chatId
        // These loads run independently, and any failure among them is dropped without a message.
        viewModelScope.launch { (chatRepository.getChat(chatId) as? Resource.Success)?.let { chatSummary.value = it.data } }
        viewModelScope.launch { ensureChatVoiceConfig(chatId) }
        viewModelScope.launch { (stickerRepository.getLibrary() as? Resource.Success)?.let { stickerLibrary.value = it.data } }
        refreshQuickCandyBalance()
        // The first screen comes from the in-memory snapshot minus locally deleted ids, or else
        // from the cache. The network page then replaces the span it covers.
        viewModelScope.launch {
            isLoadingMessages.value = true
            val snapshot = messageRepository.firstScreenMemorySnapshot(chatId)
            if (snapshot != null) {
                val hiddenIds = messageRepository.locallyDeletedMessageIds(chatId)
                messages.value = snapshot.items.filterNot { it.id in hiddenIds }
            } else {
                (messageRepository.fetchCachedMessages(chatId, null, MESSAGE_PAGE_SIZE) as? Resource.Success)
                    ?.let { messages.value = it.data.items }
            }
            refreshMessages()
            isLoadingMessages.value = false
        }
    }

    fun reloadMessages() {
        viewModelScope.launch { refreshMessages() }
    }

    private suspend fun refreshMessages() {
        val page = when (val result = messageRepository.fetchMessages(chatId, null, MESSAGE_PAGE_SIZE)) {
            is Resource.Success -> result.data
            else -> return toast(result, "消息加载失败，请稍后重试")
        }
        // What lies outside the page's span stays: older pages, and what arrived after the page was read.
        val oldest = page.items.firstOrNull()?.createdAt ?: Long.MAX_VALUE
        // Example: a page spanning createdAt 100..200 drops a held message at 150 unless the page
        // has it, but keeps held messages at 50 and 250. An empty page gives MAX..MIN, so every
        // held message stays.
        val newest = page.items.lastOrNull()?.createdAt ?: Long.MIN_VALUE
        messages.update { current -> merge(current.filter { it.createdAt < oldest || it.createdAt > newest }, page.items) }
        // The cursor is taken only from the first successful refresh, so later refreshes do not
        // undo what loadOlderMessages has advanced.
        if (nextBeforeId == null) {
            nextBeforeId = page.nextBeforeId
            hasMoreOlder.value = page.hasMore
        }
    }

    fun onVoiceTranscriptRefresh(message: Message) = reloadMessages()

    fun loadOlderMessages() {
        val beforeId = nextBeforeId
        // Skips when there is no cursor, no more pages, or a load already running.
        if (beforeId == null || !hasMoreOlder.value || isLoadingOlder.value) return
        isLoadingOlder.value = true
        viewModelScope.launch {
            when (val result = messageRepository.fetchMessages(chatId, beforeId, MESSAGE_PAGE_SIZE)) {
                is Resource.Success -> {
                    messages.update { merge(it, result.data.items) }
                    nextBeforeId = result.data.nextBeforeId
                    // More pages count only when a cursor came back, since the next call needs it.
                    hasMoreOlder.value = result.data.hasMore && nextBeforeId != null
                }
                else -> toast(result, "消息加载失败，请稍后重试")
            }
            // Cleared after both success and failure, so a failed load can be retried.
            isLoadingOlder.value = false
        }
    }

    /** Typing while a turn's reply is not shown marks it (inputDetected); an emptied composer commits a held reply. */
    fun updateComposerText(text: String) {
        // Without a gate (no text sent yet) typing changes nothing.
        val gate = activeGate ?: return
        if (gate.phase != ReplyOutputGatePhase.Sending && gate.phase != ReplyOutputGatePhase.Holding) return
        if (text.isNotBlank()) {
            gate.inputDetected = true
            // Each keystroke while a reply is held restarts the six-second idle timer.
            if (gate.phase == ReplyOutputGatePhase.Holding) scheduleHeldReplyCommit(gate)
        } else if (gate.phase == ReplyOutputGatePhase.Holding) {
            // Clearing the composer commits a held reply at once. While the turn is still sending,
            // clearing does nothing and inputDetected stays true.
            commitGate(gate)
        }
    }

    suspend fun uploadChatPhoto(fileName: String, fileBytes: ByteArray, mimeType: String): Resource<UploadChatPhotoResponse> =
        messageRepository.uploadChatPhoto(fileName, fileBytes, mimeType)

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
        // A photo burst uses its display text untrimmed, falling back to text; other sends use the
        // trimmed text.
        val content = if (photoBurst) photoBurstDisplayText.ifBlank { text } else text.trim()
        if (content.isBlank()) return
        val now = System.currentTimeMillis()
        if (type == "text" && !allowDuplicateTextSend) {
            val last = lastTextSend
            // Example: the same text at 0 ms and at 800 ms drops the second send, while one at
            // 1,200 ms goes through. Only sends that pass record their time, so a dropped repeat
            // does not extend the window.
            if (last != null && last.first == content && now - last.second < 1_000L) return
            lastTextSend = content to now
        }
        // The same id names the request, the gate's local id and the MessageSendSucceeded event.
        val clientMessageId = UUID.randomUUID().toString()
        // Only text sends get a gate; other types show their replies straight from the send
        // answer.
        val gate = if (type == "text") openReplyGate(clientMessageId, content) else null
        // Incremented before the coroutine starts, so isReplying turns true at once.
        setReplying(+1)
        viewModelScope.launch {
            val result = messageRepository.sendMessage(
                chatId, clientMessageId, content, type, mediaUrl, photoMediaIds, extras, gate?.toPayload(), true
            )
            when (result) {
                is Resource.Success -> {
                    val sent = result.data
                    messages.update { merge(it, listOf(sent.userMessage)) }
                    // A gated turn leaves its replies to the gate logic; an ungated one shows them
                    // now.
                    if (gate != null) onHeldTurnAnswered(gate, sent) else showReplies(sent.assistantMessages)
                    events.emit(ChatDetailEvent.MessageSendSucceeded(clientMessageId))
                    sent.membershipGuide?.let { events.emit(ChatDetailEvent.ShowMembershipGuide(it)) }
                    chatRefreshCoordinator.requestListReload()
                }
                is Resource.Error -> {
                    // Marks the gate discarded so later typing and the idle timer ignore it.
                    gate?.phase = ReplyOutputGatePhase.Discarded
                    val error = result.message ?: "发送失败，请稍后重试"
                    when {
                        (result.throwable as? HttpException)?.code() == 402 -> emitCandyInsufficient(CandyInsufficientSource.Message)
                        type == "text" -> events.emit(ChatDetailEvent.RestoreDraft(input = text, message = error))
                        else -> events.emit(ChatDetailEvent.ShowToast(error))
                    }
                }
                Resource.Loading -> Unit
            }
            // Runs after every branch, so the counter always returns to its earlier level.
            setReplying(-1)
        }
    }

    /**
     * The type is not "text", so neither the duplicate guard nor a gate applies.
     */
    fun sendSticker(chatId: String, sticker: StickerItem) = sendMessage(
        chatId, "[表情] ${sticker.name}", "sticker", sticker.url,
        extras = mapOf("sticker_id" to sticker.id, "sticker_name" to sticker.name), allowDuplicateTextSend = true
    )

    fun sendVoiceMessage(chatId: String, file: File, durationSeconds: Double) {
        viewModelScope.launch {
            // The server's duration and a non-blank mediaId are preferred over the recorded
            // values.
            when (val upload = messageRepository.uploadAudio(file, AndroidVoiceRecorderSession.MIME_TYPE)) {
                is Resource.Success -> sendMessage(
                    chatId, "[语音]", "voice", upload.data.url, listOfNotNull(upload.data.mediaId.takeIf { it.isNotBlank() }),
                    mapOf("duration_seconds" to (upload.data.durationSeconds ?: durationSeconds)), allowDuplicateTextSend = true
                )
                else -> toast(upload, "语音上传失败，请稍后重试")
            }
            // Deleted after the upload attempt whatever its outcome. sendMessage runs in its own
            // coroutine, so the deletion does not wait for the send.
            file.delete()
        }
    }

    fun pokeCharacter(chatId: String) = sendMessage(chatId, "[拍一拍]", "nudge", allowDuplicateTextSend = true)

    fun deleteMessage(chatId: String, message: Message) {
        viewModelScope.launch {
            // Removes the ids the repository reports as hidden, which are not necessarily the ids
            // that were asked for.
            when (val result = messageRepository.hideMessagesLocally(chatId, listOf(message.id))) {
                is Resource.Success -> {
                    messages.update { list -> list.filterNot { it.id in result.data } }
                    events.emit(ChatDetailEvent.ShowToast("已删除"))
                }
                else -> toast(result, "删除失败")
            }
        }
    }

    fun regenerateMessage(chatId: String, message: Message) {
        setReplying(+1)
        viewModelScope.launch {
            when (val result = messageRepository.regenerateMessage(chatId, message.id)) {
                is Resource.Success -> {
                    val regenerated = result.data
                    // Drops the messages the server reports as deleted, merges the new user
                    // message, and anchors the divider on it.
                    messages.update { list ->
                        merge(list.filterNot { it.id in regenerated.deletedMessageIds }, listOf(regenerated.userMessage))
                    }
                    regenerationDividerAnchorId.value = regenerated.userMessage.id
                    showReplies(regenerated.assistantMessages)
                }
                else -> toast(result, "重新生成失败，请稍后重试")
            }
            setReplying(-1)
        }
    }

    fun onImageClick(message: Message) {
        // Only a locked image that is not already loading opens the choice; a missing cost counts
        // as 0.
        if (message.isLockedImage() && message.id !in imageAccessLoadingIds.value) {
            events.tryEmit(ChatDetailEvent.ShowImageAccessChoice(message.id, message.extraInt("cost") ?: 0))
        }
    }

    fun accessImage(chatId: String, messageId: String, selectedMode: String?) {
        if (messageId in imageAccessLoadingIds.value) return
        // The id stays in the set while the request runs, which blocks repeat taps and shows
        // loading.
        imageAccessLoadingIds.update { it + messageId }
        viewModelScope.launch {
            when (val result = messageRepository.accessImage(chatId, messageId, selectedMode)) {
                is Resource.Success -> {
                    messages.update { list -> list.map { if (it.id == messageId) it.copyWithImageAccess(result.data) else it } }
                    // A null balance leaves the quick recharge balance unchanged.
                    setBalance(result.data.balance)
                }
                else -> paidActionFailed(result, CandyInsufficientSource.ImageAccess, "图片打开失败，请稍后重试")
            }
            imageAccessLoadingIds.update { it - messageId }
        }
    }

    /** Claims the character's transfer; a message marked extra "transfer_action" = "refund" gives it back. */
    fun onTransferClick(chatId: String, message: Message) {
        // Any other transfer_action value, or none, claims the transfer.
        val refund = message.extra["transfer_action"] == "refund"
        viewModelScope.launch {
            val result = if (refund) messageRepository.refundTransfer(chatId, message.id) else messageRepository.claimTransfer(chatId, message.id)
            when (result) {
                is Resource.Success -> {
                    messages.update { merge(it, listOf(result.data.message)) }
                    setBalance(result.data.balance)
                    events.emit(ChatDetailEvent.ShowToast(if (refund) "已退还" else "已领取"))
                }
                else -> toast(result, "操作失败，请稍后重试")
            }
        }
    }

    fun onInnerOSClick(chatId: String, message: Message) {
        val innerOS = message.extra["inner_os"] as? Map<*, *>
        // An unlocked inner OS only toggles collapse, with no network call.
        if (innerOS?.get("status") == "unlocked") return toggleInnerOSCollapse(message)
        if (message.id in innerOSUnlockLoadingIds.value) return
        innerOSUnlockLoadingIds.update { it + message.id }
        viewModelScope.launch {
            if (innerOS?.get("status") == "locked") {
                // A locked inner OS is unlocked, with the cost defaulting to 1. Any other or
                // missing status generates one instead.
                when (val result = messageRepository.unlockInnerOS(chatId, message.id, (innerOS["cost"] as? Number)?.toInt() ?: 1)) {
                    is Resource.Success -> {
                        result.data.message?.let { updated -> messages.update { merge(it, listOf(updated)) } }
                        setBalance(result.data.balance)
                    }
                    else -> paidActionFailed(result, CandyInsufficientSource.InnerOS, "解锁失败，请稍后重试")
                }
            } else {
                val list = messages.value
                // Example: for timeline [u1, a1, u2, a2] and a click on a2 (index 3), take(3)
                // gives [u1, a1, u2], so u2 is used. An id not found gives index -1, which becomes
                // 0: an empty prefix and null user content.
                val userMessage = list.take(list.indexOfFirst { it.id == message.id }.coerceAtLeast(0)).lastOrNull { it.role == "user" }
                when (val result = messageRepository.generateInnerOS(chatId, message.id, userMessage?.content, message.content)) {
                    is Resource.Success -> result.data.message?.let { updated -> messages.update { merge(it, listOf(updated)) } }
                    else -> toast(result, "生成失败，请稍后重试")
                }
            }
            // Cleared after every branch so the message can be tapped again.
            innerOSUnlockLoadingIds.update { it - message.id }
        }
    }

    fun toggleInnerOSCollapse(message: Message) {
        collapsedInnerOSMessageIds.update { ids -> if (message.id in ids) ids - message.id else ids + message.id }
    }

    fun chargeVoicePlayback(chatId: String, message: Message) {
        viewModelScope.launch {
            when (val result = messageRepository.chargeVoicePlayback(chatId, message.id)) {
                is Resource.Success -> {
                    messages.update { list -> list.map { if (it.id == message.id) it.copyWithVoicePlayback(result.data) else it } }
                    setBalance(result.data.balance)
                }
                else -> paidActionFailed(result, CandyInsufficientSource.VoicePlayback, "语音解锁失败，请稍后重试")
            }
        }
    }

    fun refundVoicePlayback(chatId: String, message: Message, error: Throwable) {
        // Without a playback_id nothing is refunded.
        val playbackId = message.extraString("playback_id") ?: return
        viewModelScope.launch {
            when (val result = messageRepository.refundVoicePlayback(chatId, message.id, playbackId, error.message ?: "playback_failed")) {
                is Resource.Success -> {
                    // Clears the media url, drops playback_id and marks the message locked again.
                    messages.update { list ->
                        list.map { if (it.id == message.id) it.copy(mediaUrl = null, extra = it.extra - "playback_id" + ("locked" to true)) else it }
                    }
                    events.emit(ChatDetailEvent.ShowToast("语音播放失败，糖果已退还"))
                    // The balance is reread rather than computed from the refund.
                    refreshQuickCandyBalance()
                }
                else -> toast(result, "退还失败")
            }
        }
    }

    fun addSticker(name: String, keyword: String, fileName: String, bytes: ByteArray, mimeType: String, onAdded: () -> Unit) {
        viewModelScope.launch {
            val uploaded = messageRepository.uploadChatPhoto(fileName, bytes, mimeType)
            val result = if (uploaded is Resource.Success) {
                // A blank name becomes a default label; the sticker uses the uploaded photo's
                // media url.
                stickerRepository.addSticker(name.trim().ifBlank { "表情" }, keyword.trim(), uploaded.data.mediaUrl)
            } else {
                uploaded as Resource.Error
            }
            if (result is Resource.Success) {
                stickerLibrary.value = result.data
                onAdded()
            } else {
                toast(result, "添加表情失败")
            }
        }
    }

    suspend fun ensureChatVoiceConfig(chatId: String): ChatVoiceConfigResult =
        when (val result = voiceRepository.getChatSettings(chatId)) {
            is Resource.Success -> {
                // Stored for the screen as well as returned to the voice call caller.
                chatSettings.value = result.data
                ChatVoiceConfigResult.Loaded(result.data.voiceId)
            }
            else -> ChatVoiceConfigResult.Failed
        }

    fun refreshQuickCandyBalance() {
        viewModelScope.launch { loadBalances() }
    }

    fun refreshVoiceCallSecondsBalance() = refreshQuickCandyBalance()

    private suspend fun loadBalances() {
        val result = candyRepository.getBalance()
        // A failed read keeps the previous balances.
        if (result is Resource.Success) quickCandyRecharge.value = QuickCandyRechargeUiState(result.data.balance, result.data.voiceCallSeconds)
    }

    private fun setBalance(balance: Int?) {
        if (balance != null) quickCandyRecharge.update { it.copy(balance = balance) }
    }

    private suspend fun paidActionFailed(result: Resource<*>, source: CandyInsufficientSource, fallback: String) {
        // A 402 means too little candy and opens the prompt for this source; any other failure
        // shows a toast.
        if (((result as? Resource.Error)?.throwable as? HttpException)?.code() == 402) emitCandyInsufficient(source) else toast(result, fallback)
    }

    private suspend fun emitCandyInsufficient(source: CandyInsufficientSource) {
        // The balance is reloaded first so the prompt shows the current value.
        loadBalances()
        events.emit(ChatDetailEvent.ShowCandyInsufficient(quickCandyRecharge.value.balance, source))
    }

    private suspend fun toast(result: Resource<*>, fallback: String) {
        // Uses the error's own message when present, else the given fallback.
        events.emit(ChatDetailEvent.ShowToast((result as? Resource.Error)?.message ?: fallback))
    }

    /**
     * The reply gate. A new text while the previous turn's reply is not shown, with the user typing since,
     * interrupts that turn (its reply is discarded); the new turn is held unless turns were interrupted too often.
     */
    private fun openReplyGate(clientMessageId: String, content: String): ReplyOutputGateContext {
        // Example: turn A is in flight and the user types, then sends B; A is discarded and B gets
        // count 1 in Hold mode. Typing again and sending C gives count 2, reaching
        // MAX_HELD_INTERRUPTS, so C uses Commit. A send without typing since resets the count to
        // 0.
        val previous = activeGate
        val interrupted = previous != null && previous.inputDetected &&
            (previous.phase == ReplyOutputGatePhase.Sending || previous.phase == ReplyOutputGatePhase.Holding)
        // A gate still sending is only marked discarded here; its answer is dropped later in
        // onHeldTurnAnswered.
        if (interrupted) discardGate(previous!!)
        val interruptCount = if (interrupted) previous!!.interruptCount + 1 else 0
        // The baseline is the newest assistant message at send time, and the local id comes from
        // the client message id.
        return ReplyOutputGateContext(
            gateId = UUID.randomUUID().toString(),
            mode = if (interruptCount >= MAX_HELD_INTERRUPTS) ReplyOutputGateMode.Commit else ReplyOutputGateMode.Hold,
            interruptCount = interruptCount,
            localMessageId = "local_$clientMessageId",
            baselineCharacterMessageId = messages.value.lastOrNull { it.role == "assistant" }?.id,
            content = content,
            phase = ReplyOutputGatePhase.Sending
        ).also { activeGate = it }
    }

    private suspend fun onHeldTurnAnswered(gate: ReplyOutputGateContext, result: SendMessageResult) {
        // Kept on the gate together with the send answer.
        gate.result = result
        when {
            // Commit mode shows the replies from the send answer straight away.
            gate.mode == ReplyOutputGateMode.Commit -> showReplies(result.assistantMessages)
            // A turn discarded while sending tells the server only now that its answer has come.
            gate.phase == ReplyOutputGatePhase.Discarded -> messageRepository.discardReplyOutputGate(chatId, gate.gateId)
            // The user did not type during the send, so the reply is committed at once.
            !gate.inputDetected -> commitGate(gate)
            else -> {
                gate.phase = ReplyOutputGatePhase.Holding
                scheduleHeldReplyCommit(gate)
            }
        }
    }

    private fun scheduleHeldReplyCommit(gate: ReplyOutputGateContext) {
        // Cancels any earlier timer, so the newest schedule alone decides the commit time.
        heldReplyCommitJob?.cancel()
        heldReplyCommitJob = viewModelScope.launch {
            delay(HELD_REPLY_IDLE_COMMIT_MS)
            // Checks the phase so a gate already committed or discarded meanwhile is not committed
            // again.
            if (gate.phase == ReplyOutputGatePhase.Holding) commitGate(gate)
        }
    }

    private fun commitGate(gate: ReplyOutputGateContext) {
        // The phase is set before the network call, so further keystrokes and timers leave this
        // gate alone.
        gate.phase = ReplyOutputGatePhase.Committed
        viewModelScope.launch {
            when (val result = messageRepository.commitReplyOutputGate(chatId, gate.gateId)) {
                is Resource.Success -> showReplies(result.data.assistant_messages)
                else -> toast(result, "回复加载失败，请稍后重试")
            }
        }
    }

    private fun discardGate(gate: ReplyOutputGateContext) {
        // Only a held gate, whose answer has come, is discarded on the server from here.
        val answered = gate.phase == ReplyOutputGatePhase.Holding
        gate.phase = ReplyOutputGatePhase.Discarded
        if (answered) viewModelScope.launch { messageRepository.discardReplyOutputGate(chatId, gate.gateId) }
    }

    private suspend fun showReplies(replies: List<Message>) {
        // An empty list gives no merge and no incoming cue.
        if (replies.isEmpty()) return
        messages.update { merge(it, replies) }
        events.emit(ChatDetailEvent.PerformIncomingMessageCue)
    }

    private fun setReplying(delta: Int) {
        // Sends and regenerations each add one at start and subtract one at the end.
        sendsInFlight += delta
        isReplying.value = sendsInFlight > 0
    }

    private fun merge(current: List<Message>, incoming: List<Message>): List<Message> {
        // Example: current [m1, m2] with incoming [m2', m3] gives m1, m2' and m3, sorted by
        // TimelineSortUtils. An incoming message always replaces the held one with the same id.
        val incomingIds = incoming.mapTo(mutableSetOf()) { it.id }
        return TimelineSortUtils.sortMessagesChronologically(current.filterNot { it.id in incomingIds } + incoming)
    }
}
