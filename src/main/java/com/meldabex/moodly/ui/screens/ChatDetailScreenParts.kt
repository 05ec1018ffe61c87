package com.meldabex.moodly.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.meldabex.moodly.data.model.ChatItem
import com.meldabex.moodly.data.model.Message
import com.meldabex.moodly.data.model.PhoneDoor
import com.meldabex.moodly.data.model.PhoneDoorbell
import com.meldabex.moodly.data.model.StickerItem
import com.meldabex.moodly.data.model.StickerLibraryResponse
import com.meldabex.moodly.ui.chat.components.Availability
import com.meldabex.moodly.ui.components.AppBackButton
import com.meldabex.moodly.ui.theme.AppTheme
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter

/*
 * The parts of the chat screen. Each chatDetailAction* is the target of its holder
 * (ChatDetailScreenLambda*): a plain function taking the holder's values, the composer and the
 * change flags, that runs its part with that composer.
 */

@Suppress("UNCHECKED_CAST")
private fun runWithComposer(composer: Composer, content: @Composable () -> Unit) {
    (content as (Composer, Int) -> Unit)(composer, 1)
}

/**
 * The header (ChatDetailScreenLambda149): back, the character (avatar, name, status or "typing"),
 * then the phone door, WeChat, voice call and settings entries that are switched on.
 */
fun chatDetailAction149(
    item: ChatItem,
    voiceCallEntryVisible: Boolean,
    availability: Availability,
    weChatEntryVisible: Boolean,
    phoneDoorVisible: Boolean,
    isReplying: Boolean,
    door: PhoneDoor,
    onBack: () -> Any?,
    onAvatarClick: () -> Any?,
    onVoiceCallClick: () -> Any?,
    onPhoneDoorClick: (Any?) -> Any?,
    onWeChatClick: () -> Any?,
    onSettingsClick: () -> Any?,
    changed: Int,
    changed1: Int,
    default: Int,
    composer: Composer,
    changedByCaller: Int
): Any? {
    runWithComposer(composer) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().background(AppTheme.colors.surface).padding(horizontal = 8.dp, vertical = 6.dp)
        ) {
            AppBackButton(onBack = { onBack() })
            ChatLetterAvatar(
                name = item.character_name,
                modifier = Modifier.padding(start = 4.dp).clickable { onAvatarClick() }
            )
            Column(modifier = Modifier.weight(1f).padding(start = 8.dp)) {
                Text(text = item.character_name.ifBlank { "聊天" }, style = AppTheme.typography.navigationTitle)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.size(6.dp).background(availability.color, CircleShape))
                    Text(
                        text = if (isReplying) "对方正在输入…" else availability.label,
                        style = AppTheme.typography.caption,
                        color = AppTheme.colors.textMuted,
                        modifier = Modifier.padding(start = 4.dp)
                    )
                }
            }
            if (phoneDoorVisible && door.enabled) TextButton(onClick = { onPhoneDoorClick(door) }) { Text("手机") }
            if (weChatEntryVisible) TextButton(onClick = { onWeChatClick() }) { Text("微信") }
            if (voiceCallEntryVisible) TextButton(onClick = { onVoiceCallClick() }) { Text("通话") }
            TextButton(onClick = { onSettingsClick() }) { Text("设置") }
        }
    }
    return Unit
}

/**
 * The message list (ChatDetailScreenLambda127): a row per message (MessageListItemContent), the
 * older-page entry on top, which also loads when the list is scrolled to the top.
 */
fun chatDetailAction127(
    characterName: String,
    items: List<*>,
    characterAvatar: String,
    userAvatarUrl: String,
    pokeReceiveSuffix: String,
    stickerLibrary: StickerLibraryResponse?,
    candyEntryEnabled: Boolean,
    isQueuedAssistantDeliveryActive: Boolean,
    voicePlaybackLocked: Boolean,
    youthModeEnabled: Boolean,
    imageAccessLoadingIds: Set<*>,
    innerOSUnlockLoadingIds: Set<*>,
    collapsedInnerOSMessageIds: Set<*>,
    hasMoreOlder: Boolean,
    regenerationDividerAnchorId: String,
    isLoadingOlder: Boolean,
    isLoading: Boolean,
    chatId: String,
    onImageClick: (Any?) -> Any?,
    onCharacterAvatarClick: () -> Any?,
    onVoiceTranscriptRefresh: (Any?) -> Any?,
    onLoadOlder: () -> Any?,
    onInnerOSClick: (Any?) -> Any?,
    onInnerOSCollapse: (Any?) -> Any?,
    phoneDoorbell: PhoneDoorbell,
    onPhoneDoorbellClick: () -> Any?,
    onPhoneDoorbellImpression: () -> Any?,
    onOfficialLinkClick: (Any?) -> Any?,
    onVoicePlaybackCharge: (Any?, Any?) -> Any?,
    onVoicePlaybackFailed: (Any?, Any?) -> Any?,
    onTransferClick: (Any?) -> Any?,
    onDeliveryClick: (Any?) -> Any?,
    onPokeMessage: (Any?) -> Any?,
    onCopyMessage: (Any?) -> Any?,
    onQuoteMessage: (Any?) -> Any?,
    onRegenerateMessage: (Any?) -> Any?,
    onDeleteMessage: (Any?) -> Any?,
    onListTap: () -> Any?,
    changed: Int,
    changed1: Int,
    changed2: Int,
    changed3: Int,
    default: Int,
    default1: Int,
    composer: Composer,
    changedByCaller: Int
): Any? {
    runWithComposer(composer) {
        val messages = items.filterIsInstance<Message>()
        val coordinator = rememberChatVoicePlaybackCoordinator()
        val listState = remember(chatId) { LazyListState() }
        var scrolledToNewest by remember(chatId) { mutableStateOf(false) }
        val olderEntryShown = hasMoreOlder || isLoadingOlder
        val row = MessageListItemContent(
            items = messages,
            messages = messages,
            isQueuedAssistantDeliveryActive = isQueuedAssistantDeliveryActive,
            characterName = characterName,
            pokeReceiveSuffix = pokeReceiveSuffix,
            characterAvatar = characterAvatar,
            userAvatarUrl = userAvatarUrl,
            stickerLibrary = stickerLibrary,
            imageAccessLoadingIds = imageAccessLoadingIds.filterIsInstance<String>().toSet(),
            candyEntryEnabled = candyEntryEnabled,
            onImageClick = { onImageClick(it) },
            onCharacterAvatarClick = { onCharacterAvatarClick() },
            onVoiceTranscriptRefresh = { onVoiceTranscriptRefresh(it) },
            voicePlaybackCoordinator = coordinator,
            voicePlaybackPlaylistIds = messages.filter { it.contentType == "voice" }.map { it.id },
            isVoicePlaybackLocked = voicePlaybackLocked,
            onVoicePlaybackCharge = { message, voice -> onVoicePlaybackCharge(message, voice) },
            onVoicePlaybackFailed = { message, error -> onVoicePlaybackFailed(message, error) },
            onTransferClick = { onTransferClick(it) },
            onDeliveryClick = { onDeliveryClick(it) },
            onPokeMessage = { onPokeMessage(it) },
            onCopyMessage = { onCopyMessage(it) },
            onQuoteMessage = { onQuoteMessage(it) },
            onRegenerateMessage = { onRegenerateMessage(it) },
            onDeleteMessage = { onDeleteMessage(it) },
            onOfficialLinkClick = { onOfficialLinkClick(it) },
            regenerationDividerAnchorId = regenerationDividerAnchorId.ifBlank { null },
            youthModeEnabled = youthModeEnabled,
            phoneDoorbell = phoneDoorbell,
            innerOSUnlockLoadingIds = innerOSUnlockLoadingIds.filterIsInstance<String>().toSet(),
            collapsedInnerOSMessageIds = collapsedInnerOSMessageIds.filterIsInstance<String>().toSet(),
            onInnerOSClick = { onInnerOSClick(it) },
            onInnerOSCollapse = { onInnerOSCollapse(it) },
            onPhoneDoorbellClick = { onPhoneDoorbellClick() },
            onPhoneDoorbellImpression = { onPhoneDoorbellImpression() }
        )
        // The newest message is brought into view when it changes (not when older pages come).
        val newestId = messages.lastOrNull()?.id
        LaunchedEffect(newestId) {
            if (messages.isNotEmpty()) {
                listState.scrollToItem(messages.size - 1 + if (olderEntryShown) 1 else 0)
                scrolledToNewest = true
            }
        }
        LaunchedEffect(listState, scrolledToNewest, hasMoreOlder) {
            if (!scrolledToNewest || !hasMoreOlder) return@LaunchedEffect
            snapshotFlow { listState.firstVisibleItemIndex == 0 }
                .distinctUntilChanged()
                .filter { it }
                .collect { onLoadOlder() }
        }
        Box(modifier = Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures(onTap = { onListTap() }) }) {
            LazyColumn(
                state = listState,
                verticalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier.fillMaxSize()
            ) {
                if (olderEntryShown) {
                    item(key = "older") {
                        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            TextButton(onClick = { onLoadOlder() }, enabled = !isLoadingOlder) {
                                Text(if (isLoadingOlder) "加载中…" else "查看更早的消息")
                            }
                        }
                    }
                }
                items(count = messages.size, key = { messages[it].id }) { index -> row(this, index) }
            }
            if (isLoading && messages.isEmpty()) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            }
        }
    }
    return Unit
}

/**
 * The sticker panel (ChatDetailScreenLambda143): search, the stickers (a tap sends one, a custom
 * one can be removed) and the add-sticker dialog, whose card swallows taps (detectStickerTaps).
 */
fun chatDetailAction143(
    stickerLibrary: StickerLibraryResponse?,
    addDialogVisible: Boolean,
    query: String,
    addName: String,
    addKeyword: String,
    addImageLabel: String,
    onStickerClick: (Any?) -> Any?,
    onQueryChange: (Any?) -> Any?,
    onAddClick: () -> Any?,
    onAddNameChange: (Any?) -> Any?,
    onAddKeywordChange: (Any?) -> Any?,
    onRemoveSticker: (Any?) -> Any?,
    onConfirmAdd: () -> Any?,
    onDismissAdd: () -> Any?,
    changed: Int,
    changed1: Int,
    composer: Composer,
    changedByCaller: Int
): Any? {
    runWithComposer(composer) {
        val stickers = stickerLibrary?.stickers.orEmpty().filter { sticker ->
            query.isBlank() || sticker.name.contains(query.trim()) || sticker.keyword.contains(query.trim())
        }
        Column(
            modifier = Modifier.fillMaxWidth().heightIn(max = 260.dp).verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 6.dp)
        ) {
            OutlinedTextField(
                value = query,
                onValueChange = { onQueryChange(it) },
                placeholder = { Text("搜索表情") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            if (stickerLibrary == null) Text("表情加载中…", style = AppTheme.typography.caption)
            stickers.chunked(4).forEach { rowStickers ->
                Row(modifier = Modifier.fillMaxWidth()) {
                    rowStickers.forEach { sticker -> StickerCell(sticker, onStickerClick, onRemoveSticker, Modifier.weight(1f)) }
                    repeat(4 - rowStickers.size) { Box(modifier = Modifier.weight(1f)) }
                }
            }
            TextButton(onClick = { onAddClick() }) { Text("添加表情") }
        }
        if (addDialogVisible) {
            Dialog(onDismissRequest = { onDismissAdd() }) {
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = AppTheme.colors.surface,
                    modifier = Modifier.pointerInput(Unit, detectStickerTaps)
                ) {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("添加表情", style = AppTheme.typography.title)
                        Text(addImageLabel.ifBlank { "未选择图片" }, style = AppTheme.typography.caption)
                        OutlinedTextField(value = addName, onValueChange = { onAddNameChange(it) }, label = { Text("表情名称") }, singleLine = true)
                        OutlinedTextField(value = addKeyword, onValueChange = { onAddKeywordChange(it) }, label = { Text("关键词") }, singleLine = true)
                        Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
                            TextButton(onClick = { onDismissAdd() }) { Text("取消") }
                            TextButton(onClick = { onConfirmAdd() }, enabled = addImageLabel.isNotBlank()) { Text("确定添加") }
                        }
                    }
                }
            }
        }
    }
    return Unit
}

@Composable
private fun StickerCell(
    sticker: StickerItem,
    onStickerClick: (Any?) -> Any?,
    onRemoveSticker: (Any?) -> Any?,
    modifier: Modifier
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = modifier.padding(2.dp)) {
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = AppTheme.colors.softGreyBackground,
            modifier = Modifier.clickable { onStickerClick(sticker) }
        ) {
            Text(sticker.name, style = AppTheme.typography.label, modifier = Modifier.padding(horizontal = 8.dp, vertical = 10.dp))
        }
        if (sticker.custom) {
            Text(
                text = "移除",
                style = AppTheme.typography.caption,
                color = AppTheme.colors.textMuted,
                modifier = Modifier.clickable { onRemoveSticker(sticker) }
            )
        }
    }
}

/**
 * The bottom input bar (ChatDetailScreenLambda247, and ChatDetailScreenKt$$ExternalSyntheticLambda262
 * with the same values): the quote, the last send error, the availability hint, the input row, and
 * the sticker or "more" panel.
 */
fun chatDetailAction247(
    canSend: Boolean,
    availability: Availability,
    voiceFeatureEnabled: Boolean,
    text: String,
    quoted: QuotedMessage?,
    errorMessage: String,
    voiceMode: Boolean,
    isRecording: Boolean,
    stickerPanelVisible: Boolean,
    plusPanelVisible: Boolean,
    isSendingPhotos: Boolean,
    showAvailabilityHint: Boolean,
    stickerLibrary: StickerLibraryResponse?,
    addStickerDialogVisible: Boolean,
    stickerQuery: String,
    addStickerName: String,
    manualSessionBreakPending: Boolean,
    recordingSeconds: Int,
    addStickerKeyword: String,
    addStickerImageLabel: String,
    maxInputLength: Int,
    candyEntryEnabled: Boolean,
    onToggleVoiceMode: () -> Any?,
    onToggleStickerPanel: () -> Any?,
    onTogglePlusPanel: () -> Any?,
    onStartRecording: () -> Any?,
    onCancelRecording: () -> Any?,
    onTextChange: (Any?) -> Any?,
    onDismissPanels: () -> Any?,
    onPickPhotos: () -> Any?,
    onCancelQuote: () -> Any?,
    onStickerClick: (Any?) -> Any?,
    onFinishRecording: () -> Any?,
    onStickerQueryChange: (Any?) -> Any?,
    onAddStickerNameChange: (Any?) -> Any?,
    onAddStickerKeywordChange: (Any?) -> Any?,
    onAddStickerClick: () -> Any?,
    onConfirmAddSticker: () -> Any?,
    onDismissAddSticker: () -> Any?,
    onRemoveSticker: (Any?) -> Any?,
    onInputFocusChange: (Any?) -> Any?,
    onToggleSessionBreak: () -> Any?,
    onPoke: () -> Any?,
    onOpenWallet: () -> Any?,
    onSend: (Any?) -> Any?,
    modifier: Modifier,
    changed: Int,
    changed1: Int,
    changed2: Int,
    changed3: Int,
    changed4: Int,
    default: Int,
    default1: Int,
    composer: Composer,
    changedByCaller: Int
): Any? {
    runWithComposer(composer) {
        Column(modifier = modifier.fillMaxWidth().background(AppTheme.colors.surface)) {
            AnimatedVisibility(visible = quoted != null) {
                BottomInputQuotedPreview(quotedMessage = quoted, onCancelQuote = { onCancelQuote() })
            }
            if (errorMessage.isNotBlank()) {
                Text(
                    text = errorMessage,
                    style = AppTheme.typography.caption,
                    color = AppTheme.colors.error,
                    modifier = Modifier.padding(start = 16.dp, top = 6.dp, end = 16.dp)
                )
            }
            if (showAvailabilityHint) {
                Text(
                    text = "对方${availability.label}，回复可能会慢一些",
                    style = AppTheme.typography.caption,
                    color = AppTheme.colors.textMuted,
                    modifier = Modifier.padding(start = 16.dp, top = 6.dp)
                )
            }
            if (isSendingPhotos) {
                Text("图片发送中…", style = AppTheme.typography.caption, modifier = Modifier.padding(start = 16.dp, top = 6.dp))
            }
            // The voice-recording row is the input row's early-return path (Lambda50).
            if (voiceMode) {
                `ChatDetailScreenKt$$ExternalSyntheticLambda50`(
                    text, canSend, voiceFeatureEnabled, voiceMode, isRecording, isSendingPhotos, recordingSeconds,
                    onTextChange, onSend, onToggleVoiceMode, onToggleStickerPanel, onTogglePlusPanel,
                    onStartRecording, onCancelRecording, onInputFocusChange, maxInputLength, onFinishRecording,
                    Modifier, 0, 0, 0
                ).invoke(currentComposer, 0)
            } else {
                `ChatDetailScreenKt$$ExternalSyntheticLambda45`(
                    text, canSend, voiceFeatureEnabled, voiceMode, isRecording, isSendingPhotos, recordingSeconds,
                    onTextChange, onSend, onToggleVoiceMode, onToggleStickerPanel, onTogglePlusPanel,
                    onStartRecording, onCancelRecording, onInputFocusChange, maxInputLength, onFinishRecording,
                    Modifier, 0, 0, 0
                ).invoke(currentComposer, 0)
            }
            if (stickerPanelVisible) {
                ChatDetailScreenLambda143(
                    stickerLibrary,
                    addStickerDialogVisible,
                    stickerQuery,
                    addStickerName,
                    addStickerKeyword,
                    addStickerImageLabel,
                    onStickerClick,
                    onStickerQueryChange,
                    onAddStickerClick,
                    onAddStickerNameChange,
                    onAddStickerKeywordChange,
                    onRemoveSticker,
                    onConfirmAddSticker,
                    onDismissAddSticker,
                    0,
                    0
                ).invoke(currentComposer, 0)
            }
            if (plusPanelVisible) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)
                ) {
                    TextButton(onClick = { onPickPhotos() }, enabled = !isSendingPhotos) { Text("照片") }
                    TextButton(onClick = { onPoke() }) { Text("戳一戳") }
                    TextButton(onClick = { onToggleSessionBreak() }) {
                        Text(if (manualSessionBreakPending) "已开启新话题" else "开启新话题")
                    }
                    if (candyEntryEnabled) TextButton(onClick = { onOpenWallet() }) { Text("糖果") }
                }
            }
            if (stickerPanelVisible || plusPanelVisible) {
                TextButton(onClick = { onDismissPanels() }, modifier = Modifier.align(Alignment.End)) { Text("收起") }
            }
        }
    }
    return Unit
}

/**
 * The input row of ChatDetailScreenKt$$ExternalSyntheticLambda45 and …50: the text field with its
 * sticker, "more" and send buttons, or in voice mode the recording controls.
 */
@Composable
internal fun ChatInputRow(
    text: String,
    enabled: Boolean,
    voiceFeatureEnabled: Boolean,
    voiceMode: Boolean,
    isRecording: Boolean,
    isSending: Boolean,
    recordingSeconds: Int,
    onTextChange: (Any?) -> Any?,
    onSend: (Any?) -> Any?,
    onToggleVoiceMode: () -> Any?,
    onToggleStickerPanel: () -> Any?,
    onTogglePlusPanel: () -> Any?,
    onStartRecording: () -> Any?,
    onCancelRecording: () -> Any?,
    onFocusChange: (Any?) -> Any?,
    maxLength: Int,
    onFinishRecording: () -> Any?,
    modifier: Modifier = Modifier
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp)
    ) {
        if (voiceFeatureEnabled) {
            TextButton(onClick = { onToggleVoiceMode() }, enabled = !isRecording) { Text(if (voiceMode) "键盘" else "语音") }
        }
        if (voiceMode) {
            if (isRecording) {
                Text("录音中 ${recordingSeconds}秒", style = AppTheme.typography.body, modifier = Modifier.weight(1f))
                TextButton(onClick = { onCancelRecording() }) { Text("取消") }
                Button(onClick = { onFinishRecording() }) { Text("发送语音") }
            } else {
                Button(onClick = { onStartRecording() }, enabled = enabled, modifier = Modifier.weight(1f)) { Text("点击录音") }
            }
        } else {
            OutlinedTextField(
                value = text,
                onValueChange = { if (it.length <= maxLength) onTextChange(it) },
                placeholder = { Text("说点什么…") },
                maxLines = 4,
                modifier = Modifier.weight(1f).onFocusChanged { onFocusChange(it.isFocused) }
            )
            TextButton(onClick = { onToggleStickerPanel() }) { Text("表情") }
            if (text.isBlank()) {
                TextButton(onClick = { onTogglePlusPanel() }) { Text("更多") }
            } else {
                Button(onClick = { onSend(text) }, enabled = enabled && !isSending) { Text("发送") }
            }
        }
    }
}

/**
 * The chat's prompts (ChatDetailScreenKt$$ExternalSyntheticLambda271): a title, a message, the
 * candy balance when [amount] is not negative, a confirm button and "取消".
 */
@Composable
internal fun ChatPromptDialog(
    amount: Int,
    loading: Boolean,
    title: String,
    message: String,
    confirmText: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    onSecondary: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(message)
                if (amount >= 0) Text("糖果余额：$amount", style = AppTheme.typography.caption, color = AppTheme.colors.textMuted)
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = !loading) { Text(if (loading) "处理中…" else confirmText) }
        },
        dismissButton = { TextButton(onClick = onSecondary) { Text("取消") } }
    )
}
