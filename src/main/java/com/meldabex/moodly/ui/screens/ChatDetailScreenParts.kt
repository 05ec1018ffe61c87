/*
 * Draws the chat screen's header, message list, sticker panel and bottom input bar, each from
 * plain values plus callbacks that it invokes with no logic of its own. The bottom bar builds the
 * input row and sticker panel holders and invokes them with the current composer, choosing the
 * voice or text row by voiceMode. The message list owns the scroll state and a playback
 * coordinator remembered in its own composition, and passes that coordinator to each row. Older
 * pages are requested whenever the list's first item, a loading header, becomes visible.
 */
package com.meldabex.moodly.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.*
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import com.meldabex.moodly.data.model.*
import com.meldabex.moodly.ui.chat.components.Availability
import com.meldabex.moodly.ui.components.AppBackButton
import com.meldabex.moodly.ui.theme.AppTheme

// The chat screen's parts: each is the target of its *Content holder.

/** The header: back, the character's name and status (or "typing"), then the entries switched on. */
fun chatHeader(
    item: ChatItem, voiceCallEntryVisible: Boolean, availability: Availability, weChatEntryVisible: Boolean,
    phoneDoorVisible: Boolean, isReplying: Boolean, door: PhoneDoor, onBack: () -> Any?, onAvatarClick: () -> Any?,
    onVoiceCallClick: () -> Any?, onPhoneDoorClick: (Any?) -> Any?, onWeChatClick: () -> Any?,
    onSettingsClick: () -> Any?, changed: Int, changed1: Int, default: Int, composer: Composer, changedByCaller: Int
): Any? = runWithComposer(composer) {
    // The middle column takes all leftover width (weight 1), so the optional entry buttons line up
    // at the right edge.
    Row {
        AppBackButton(onBack = { onBack() })
        Column(modifier = Modifier.weight(1f).clickable { onAvatarClick() }) {
            // A blank character name falls back to a fixed title, so the header is never empty.
            Text(item.character_name.ifBlank { "聊天" }, style = AppTheme.typography.navigationTitle)
            // While a reply is being generated, the availability label is replaced by the typing
            // text.
            Text(if (isReplying) "对方正在输入…" else availability.label)
        }
        // The phone entry needs both the visibility flag and door.enabled, and the click hands
        // back the door it was drawn for.
        if (phoneDoorVisible && door.enabled) TextButton(onClick = { onPhoneDoorClick(door) }) { Text("手机") }
        if (weChatEntryVisible) TextButton(onClick = { onWeChatClick() }) { Text("微信") }
        if (voiceCallEntryVisible) TextButton(onClick = { onVoiceCallClick() }) { Text("通话") }
        // Settings has no flag and is shown in every state.
        TextButton(onClick = { onSettingsClick() }) { Text("设置") }
    }
}

/** The message list: a MessageListItemContent row per message; scrolled to the top it loads the older page. */
fun messageList(
    characterName: String, items: List<*>, characterAvatar: String, userAvatarUrl: String, pokeReceiveSuffix: String,
    stickerLibrary: StickerLibraryResponse?, candyEntryEnabled: Boolean, isQueuedAssistantDeliveryActive: Boolean,
    voicePlaybackLocked: Boolean, youthModeEnabled: Boolean, imageAccessLoadingIds: Set<*>,
    innerOSUnlockLoadingIds: Set<*>, collapsedInnerOSMessageIds: Set<*>, hasMoreOlder: Boolean,
    regenerationDividerAnchorId: String, isLoadingOlder: Boolean, isLoading: Boolean, chatId: String,
    onImageClick: (Any?) -> Any?, onCharacterAvatarClick: () -> Any?, onVoiceTranscriptRefresh: (Any?) -> Any?,
    onLoadOlder: () -> Any?, onInnerOSClick: (Any?) -> Any?, onInnerOSCollapse: (Any?) -> Any?,
    phoneDoorbell: PhoneDoorbell, onPhoneDoorbellClick: () -> Any?, onPhoneDoorbellImpression: () -> Any?,
    onOfficialLinkClick: (Any?) -> Any?, onVoicePlaybackCharge: (Any?, Any?) -> Any?,
    onVoicePlaybackFailed: (Any?, Any?) -> Any?, onTransferClick: (Any?) -> Any?, onDeliveryClick: (Any?) -> Any?,
    onPokeMessage: (Any?) -> Any?, onCopyMessage: (Any?) -> Any?, onQuoteMessage: (Any?) -> Any?,
    onRegenerateMessage: (Any?) -> Any?, onDeleteMessage: (Any?) -> Any?, onListTap: () -> Any?, changed: Int,
    changed1: Int, changed2: Int, changed3: Int, default: Int, default1: Int, composer: Composer,
    changedByCaller: Int
): Any? = runWithComposer(composer) {
    // The cast is unchecked, so callers must pass Message elements; a wrong element type fails
    // only later, when a row reads it.
    val messages = items as List<Message>
    // The coordinator lives as long as this list stays composed and stops any playback when the
    // list leaves, so all rows share one speaker.
    val coordinator = rememberChatVoicePlaybackCoordinator()
    val listState = rememberLazyListState()
    // Voice playlist ids are the ids of "voice" messages in list order, which sets what auto-plays
    // next. A blank regeneration anchor is passed as null.
    val row = MessageListItemContent(
        messages, messages, isQueuedAssistantDeliveryActive, characterName, pokeReceiveSuffix, characterAvatar, userAvatarUrl,
        stickerLibrary, imageAccessLoadingIds as Set<String>, candyEntryEnabled, { onImageClick(it) }, { onCharacterAvatarClick() },
        { onVoiceTranscriptRefresh(it) }, coordinator, messages.filter { it.contentType == "voice" }.map { it.id },
        voicePlaybackLocked, { message, voice -> onVoicePlaybackCharge(message, voice) },
        { message, error -> onVoicePlaybackFailed(message, error) }, { onTransferClick(it) }, { onDeliveryClick(it) },
        { onPokeMessage(it) }, { onCopyMessage(it) }, { onQuoteMessage(it) }, { onRegenerateMessage(it) },
        { onDeleteMessage(it) }, { onOfficialLinkClick(it) }, regenerationDividerAnchorId.ifBlank { null }, youthModeEnabled,
        phoneDoorbell, innerOSUnlockLoadingIds as Set<String>, collapsedInnerOSMessageIds as Set<String>,
        { onInnerOSClick(it) }, { onInnerOSCollapse(it) }, { onPhoneDoorbellClick() }, { onPhoneDoorbellImpression() }
    )
    // The newest message is brought into view when it changes; reaching the top then loads the older page.
    LaunchedEffect(messages.lastOrNull()?.id) {
        // Index 0 is the loading header, so message i sits at index i + 1 and messages.size is the
        // newest one. For example, with 3 messages it scrolls to item 3.
        if (messages.isNotEmpty()) listState.scrollToItem(messages.size)
        // snapshotFlow emits only when the value changes, so onLoadOlder runs once each time the
        // header comes into view, not on every frame. If the whole list fits the screen, the index
        // stays 0 and the load is asked for at once.
        snapshotFlow { listState.firstVisibleItemIndex == 0 }.collect { atTop -> if (atTop) onLoadOlder() }
    }
    // The pointerInput key is Unit, so the tap detector is set up once and is not restarted on
    // recomposition.
    LazyColumn(state = listState, modifier = Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures { onListTap() } }) {
        item {
            // The header shows the loading text while either load runs, otherwise a manual load
            // button only when hasMoreOlder is true, and otherwise nothing.
            if (isLoading || isLoadingOlder) Text("加载中…") else if (hasMoreOlder) TextButton(onClick = { onLoadOlder() }) { Text("查看更早的消息") }
        }
        // Rows are keyed by message id so they keep their state when older messages are inserted
        // above. Ids must be unique, since LazyColumn rejects duplicate keys.
        items(messages.size, key = { messages[it].id }) { index -> row(this, index) }
    }
}

/** The sticker panel: search, the stickers (a tap sends one) and the add-sticker dialog. */
fun stickerPanel(
    stickerLibrary: StickerLibraryResponse?, addDialogVisible: Boolean, query: String, addName: String,
    addKeyword: String, addImageLabel: String, onStickerClick: (Any?) -> Any?, onQueryChange: (Any?) -> Any?,
    onAddClick: () -> Any?, onAddNameChange: (Any?) -> Any?, onAddKeywordChange: (Any?) -> Any?,
    onRemoveSticker: (Any?) -> Any?, onConfirmAdd: () -> Any?, onDismissAdd: () -> Any?, changed: Int, changed1: Int,
    composer: Composer, changedByCaller: Int
): Any? = runWithComposer(composer) {
    // The query is hoisted; the field only reports edits, and the filter below reads the value
    // passed back in.
    OutlinedTextField(value = query, onValueChange = { onQueryChange(it) }, placeholder = { Text("搜索表情") })
    // The stickers sit in one horizontally scrolling row, and the add button is its last item.
    Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
        // A blank query shows all stickers. Otherwise the trimmed query must be a substring of
        // name joined to keyword; for example, name "cat" with keyword "happy" gives "cathappy",
        // which matches the query " cat ".
        stickerLibrary?.stickers.orEmpty().filter { query.isBlank() || query.trim() in it.name + it.keyword }.forEach { sticker ->
            TextButton(onClick = { onStickerClick(sticker) }) { Text(sticker.name) }
        }
        TextButton(onClick = { onAddClick() }) { Text("添加表情") }
    }
    if (addDialogVisible) {
        // Taps inside the dialog are swallowed by detectStickerTaps.
        AlertDialog(
            onDismissRequest = { onDismissAdd() },
            modifier = Modifier.pointerInput(Unit, detectStickerTaps),
            title = { Text("添加表情") },
            text = {
                Column {
                    // A blank image label shows the placeholder text instead.
                    Text(addImageLabel.ifBlank { "未选择图片" })
                    // Name and keyword are hoisted values; the dialog only reports edits through
                    // the callbacks.
                    OutlinedTextField(value = addName, onValueChange = { onAddNameChange(it) }, label = { Text("表情名称") })
                    OutlinedTextField(value = addKeyword, onValueChange = { onAddKeywordChange(it) }, label = { Text("关键词") })
                }
            },
            confirmButton = { TextButton(onClick = { onConfirmAdd() }, enabled = addImageLabel.isNotBlank()) { Text("确定添加") } },
            dismissButton = { TextButton(onClick = { onDismissAdd() }) { Text("取消") } }
        )
    }
}

/**
 * The bottom bar: the quote, the last send error, the availability hint, the input row (ChatInputRowContent, or
 * VoiceInputRowContent in voice mode) and the sticker (StickerPanelContent) or "more" panel.
 */
fun bottomInputBar(
    canSend: Boolean, availability: Availability, voiceFeatureEnabled: Boolean, text: String, quoted: QuotedMessage?,
    errorMessage: String, voiceMode: Boolean, isRecording: Boolean, stickerPanelVisible: Boolean,
    plusPanelVisible: Boolean, isSendingPhotos: Boolean, showAvailabilityHint: Boolean,
    stickerLibrary: StickerLibraryResponse?, addStickerDialogVisible: Boolean, stickerQuery: String,
    addStickerName: String, manualSessionBreakPending: Boolean, recordingSeconds: Int, addStickerKeyword: String,
    addStickerImageLabel: String, maxInputLength: Int, candyEntryEnabled: Boolean, onToggleVoiceMode: () -> Any?,
    onToggleStickerPanel: () -> Any?, onTogglePlusPanel: () -> Any?, onStartRecording: () -> Any?,
    onCancelRecording: () -> Any?, onTextChange: (Any?) -> Any?, onDismissPanels: () -> Any?,
    onPickPhotos: () -> Any?, onCancelQuote: () -> Any?, onStickerClick: (Any?) -> Any?,
    onFinishRecording: () -> Any?, onStickerQueryChange: (Any?) -> Any?, onAddStickerNameChange: (Any?) -> Any?,
    onAddStickerKeywordChange: (Any?) -> Any?, onAddStickerClick: () -> Any?, onConfirmAddSticker: () -> Any?,
    onDismissAddSticker: () -> Any?, onRemoveSticker: (Any?) -> Any?, onInputFocusChange: (Any?) -> Any?,
    onToggleSessionBreak: () -> Any?, onPoke: () -> Any?, onOpenWallet: () -> Any?, onSend: (Any?) -> Any?,
    modifier: Modifier, changed: Int, changed1: Int, changed2: Int, changed3: Int, changed4: Int, default: Int,
    default1: Int, composer: Composer, changedByCaller: Int
): Any? = runWithComposer(composer) {
    Column(modifier = modifier) {
        // The quote preview animates in and out as quoted becomes non-null or null.
        AnimatedVisibility(visible = quoted != null) { BottomInputQuotedPreview(quoted, onCancelQuote = { onCancelQuote() }) }
        // Only a non-blank error is shown, so an empty string means no error.
        if (errorMessage.isNotBlank()) Text(errorMessage, color = AppTheme.colors.error)
        // The hint reuses the availability label inside a fixed sentence.
        if (showAvailabilityHint) Text("对方${availability.label}，回复可能会慢一些")
        // The sending notice follows isSendingPhotos; the photo button below is disabled by the
        // same flag.
        if (isSendingPhotos) Text("图片发送中…")
        // Both constructors take the same parameter list, so one argument list serves either row
        // and only voiceMode decides which one is drawn.
        val row = if (voiceMode) ::VoiceInputRowContent else ::ChatInputRowContent
        // The trailing Modifier and three zeros fill the holder's modifier, changed and default
        // slots. It is invoked with this composition's currentComposer and a changed mask of 0.
        row(
            text, canSend, voiceFeatureEnabled, voiceMode, isRecording, isSendingPhotos, recordingSeconds, onTextChange, onSend,
            onToggleVoiceMode, onToggleStickerPanel, onTogglePlusPanel, onStartRecording, onCancelRecording, onInputFocusChange,
            maxInputLength, onFinishRecording, Modifier, 0, 0, 0
        ).invoke(currentComposer, 0)
        // The sticker panel is built the same way, with its two trailing zeros as its changed
        // masks.
        if (stickerPanelVisible) {
            StickerPanelContent(
                stickerLibrary, addStickerDialogVisible, stickerQuery, addStickerName, addStickerKeyword, addStickerImageLabel,
                onStickerClick, onStickerQueryChange, onAddStickerClick, onAddStickerNameChange, onAddStickerKeywordChange,
                onRemoveSticker, onConfirmAddSticker, onDismissAddSticker, 0, 0
            ).invoke(currentComposer, 0)
        }
        // The plus panel is an independent flag, so it and the sticker panel can both be open at
        // once.
        if (plusPanelVisible) {
            Row {
                // Picking photos is blocked while a photo send is still running.
                TextButton(onClick = { onPickPhotos() }, enabled = !isSendingPhotos) { Text("照片") }
                TextButton(onClick = { onPoke() }) { Text("戳一戳") }
                // The label shows whether a manual session break is already pending; the click
                // only asks for a toggle.
                TextButton(onClick = { onToggleSessionBreak() }) { Text(if (manualSessionBreakPending) "已开启新话题" else "开启新话题") }
                // The candy entry appears only when candyEntryEnabled is set and opens the wallet.
                if (candyEntryEnabled) TextButton(onClick = { onOpenWallet() }) { Text("糖果") }
            }
        }
        // One collapse button closes whichever panels are open and is shown only while at least
        // one is open.
        if (stickerPanelVisible || plusPanelVisible) TextButton(onClick = { onDismissPanels() }) { Text("收起") }
    }
}
