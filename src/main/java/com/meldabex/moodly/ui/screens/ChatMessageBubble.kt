package com.meldabex.moodly.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.meldabex.moodly.data.model.Message
import com.meldabex.moodly.data.model.StickerLibraryResponse
import com.meldabex.moodly.data.model.extraInt
import com.meldabex.moodly.data.model.extraString
import com.meldabex.moodly.data.model.isLockedImage
import com.meldabex.moodly.ui.theme.AppTheme

/** The user's bubble colour and the muted text of the chat (time pills, notices). */
internal val FigmaChatSelfBubble = Color(0xFFE9E2FF)
internal val FigmaChatMuted = Color(0xFF9A94AD)

private val officialLinkPattern = Regex("https?://[^\\s，。]+")

internal fun isVoiceCallSummaryMessage(message: Message): Boolean = message.contentType == "voice_call_summary"

internal fun isNudgeAction(message: Message): Boolean =
    message.contentType == "nudge" || message.extra["action"] == "nudge"

/** "你拍了拍「林夏」" plus the chat's poke suffix, or "「林夏」拍了拍你". */
internal fun nudgeSystemText(message: Message, characterName: String, pokeReceiveSuffix: String): String {
    val name = characterName.ifBlank { "TA" }
    return if (message.role == "user") "你拍了拍「$name」$pokeReceiveSuffix" else "「$name」拍了拍你"
}

/**
 * The reply under which the inner OS accessory goes: an assistant message that offers an inner OS
 * and ends its turn. The newest one waits while queued replies are still being delivered.
 */
internal fun List<Message>.innerOSSourceMessage(index: Int, isQueuedAssistantDeliveryActive: Boolean): Message? {
    val message = getOrNull(index) ?: return null
    if (message.role != "assistant") return null
    if (message.extra["inner_os_available"] != true && message.extra["inner_os"] !is Map<*, *>) return null
    val next = getOrNull(index + 1)
    if (next != null && next.role == "assistant") return null
    if (next == null && isQueuedAssistantDeliveryActive) return null
    return message
}

@Composable
internal fun ChatCenteredNotice(text: String) {
    Text(
        text = text,
        style = AppTheme.typography.caption,
        color = FigmaChatMuted,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp)
    )
}

@Composable
internal fun VoiceCallSummaryNotice(message: Message) {
    ChatCenteredNotice(text = message.content.ifBlank { "语音通话已结束" })
}

@Composable
internal fun NudgeSystemNotice(text: String) {
    ChatCenteredNotice(text = text)
}

@Composable
internal fun ChatRegenerationDivider(modifier: Modifier = Modifier) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier.fillMaxWidth().padding(horizontal = 24.dp)
    ) {
        HorizontalDivider(modifier = Modifier.weight(1f), color = AppTheme.colors.borderSoft)
        Text(
            text = "以下为重新生成的回复",
            style = AppTheme.typography.caption,
            color = FigmaChatMuted,
            modifier = Modifier.padding(horizontal = 8.dp)
        )
        HorizontalDivider(modifier = Modifier.weight(1f), color = AppTheme.colors.borderSoft)
    }
}

/**
 * The character's inner voice under a reply: offered, then locked with its price, then open
 * (collapsible).
 */
@Composable
internal fun InnerOSAccessory(
    sourceMessage: Message,
    unlockLoading: Boolean,
    collapsed: Boolean,
    onInnerOSClick: () -> Unit,
    onCollapseClick: () -> Unit
) {
    val innerOS = sourceMessage.extra["inner_os"] as? Map<*, *>
    Column(modifier = Modifier.fillMaxWidth().padding(start = 56.dp, end = 24.dp)) {
        when (innerOS?.get("status")) {
            "unlocked" -> Surface(color = AppTheme.colors.primarySoft, shape = RoundedCornerShape(10.dp)) {
                Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("TA的心声", style = AppTheme.typography.label, modifier = Modifier.weight(1f))
                        TextButton(onClick = onCollapseClick) { Text(if (collapsed) "展开心声" else "收起心声") }
                    }
                    if (!collapsed) {
                        Text(
                            text = innerOS["content"]?.toString().orEmpty(),
                            style = AppTheme.typography.body,
                            color = AppTheme.colors.textSecondary
                        )
                    }
                }
            }
            "locked" -> {
                val cost = (innerOS["cost"] as? Number)?.toInt() ?: 1
                TextButton(onClick = onInnerOSClick, enabled = !unlockLoading) {
                    Text(if (unlockLoading) "解锁中…" else "解锁心声（$cost 糖果）")
                }
            }
            else -> TextButton(onClick = onInnerOSClick, enabled = !unlockLoading) {
                Text(if (unlockLoading) "生成中…" else "听听TA的心声")
            }
        }
    }
}

@Composable
internal fun ChatLetterAvatar(name: String, size: Dp = 36.dp, modifier: Modifier = Modifier) {
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier.size(size).background(AppTheme.colors.primarySoft, CircleShape)
    ) {
        Text(text = name.take(1).ifBlank { "?" }, style = AppTheme.typography.label, color = AppTheme.colors.primary)
    }
}

/** One message bubble with its avatar and long-press actions. */
@Composable
internal fun MessageBubble(
    message: Message,
    characterAvatar: String,
    userAvatarUrl: String,
    stickerLibrary: StickerLibraryResponse?,
    imageAccessLoadingIds: Set<String>,
    candyEntryEnabled: Boolean,
    onImageClick: (Message) -> Unit,
    onCharacterAvatarClick: () -> Unit,
    onVoiceTranscriptRefresh: (Message) -> Unit,
    voicePlaybackCoordinator: ChatVoicePlaybackCoordinator,
    voicePlaybackPlaylistIds: List<String>,
    voicePlaybackLocked: Boolean,
    onVoicePlaybackCharge: (Message, AvailableVoice) -> Unit,
    onVoicePlaybackFailed: (Message, Throwable) -> Unit,
    onTransferClick: (Message) -> Unit,
    onDeliveryClick: (Message) -> Unit,
    onPokeMessage: (Message) -> Unit,
    onCopyMessage: (Message) -> Unit,
    onQuoteMessage: (Message) -> Unit,
    onRegenerateMessage: (Message) -> Unit,
    onDeleteMessage: (Message) -> Unit,
    onOfficialLinkClick: ((String) -> Unit)?,
    canOpenOfficialLinks: Boolean = onOfficialLinkClick != null
) {
    ChatDetailScreenLambda180(
        message,
        characterAvatar,
        userAvatarUrl,
        stickerLibrary,
        imageAccessLoadingIds,
        candyEntryEnabled,
        { onImageClick(it as Message) },
        { onCharacterAvatarClick() },
        { onVoiceTranscriptRefresh(it as Message) },
        voicePlaybackCoordinator,
        voicePlaybackPlaylistIds,
        voicePlaybackLocked,
        { m, voice -> onVoicePlaybackCharge(m as Message, voice as AvailableVoice) },
        { m, error -> onVoicePlaybackFailed(m as Message, error as Throwable) },
        { onTransferClick(it as Message) },
        { onDeliveryClick(it as Message) },
        { onPokeMessage(it as Message) },
        { onCopyMessage(it as Message) },
        { onQuoteMessage(it as Message) },
        { onRegenerateMessage(it as Message) },
        { onDeleteMessage(it as Message) },
        { url -> onOfficialLinkClick?.invoke(url as String) },
        canOpenOfficialLinks,
        0,
        0,
        0,
        0
    ).invoke(currentComposer, 0)
}

/** The bubble of ChatDetailScreenLambda180, whose arguments are MessageBubble's. */
fun chatDetailAction180(
    message: Message,
    characterAvatar: String,
    userAvatarUrl: String,
    stickerLibrary: StickerLibraryResponse?,
    imageAccessLoadingIds: Set<*>,
    candyEntryEnabled: Boolean,
    onImageClick: (Any?) -> Any?,
    onCharacterAvatarClick: () -> Any?,
    onVoiceTranscriptRefresh: (Any?) -> Any?,
    coordinator: ChatVoicePlaybackCoordinator,
    playlistIds: List<*>,
    voicePlaybackLocked: Boolean,
    onVoicePlaybackCharge: (Any?, Any?) -> Any?,
    onVoicePlaybackFailed: (Any?, Any?) -> Any?,
    onTransferClick: (Any?) -> Any?,
    onDeliveryClick: (Any?) -> Any?,
    onPokeMessage: (Any?) -> Any?,
    onCopyMessage: (Any?) -> Any?,
    onQuoteMessage: (Any?) -> Any?,
    onRegenerateMessage: (Any?) -> Any?,
    onDeleteMessage: (Any?) -> Any?,
    onOfficialLinkClick: (Any?) -> Any?,
    canOpenOfficialLinks: Boolean,
    changed: Int,
    changed1: Int,
    changed2: Int,
    default: Int,
    composer: Composer,
    changedByCaller: Int
): Any? {
    val content: @Composable () -> Unit = {
        MessageBubbleContent(
            message = message,
            stickerLibrary = stickerLibrary,
            imageLoading = message.id in imageAccessLoadingIds,
            candyEntryEnabled = candyEntryEnabled,
            onImageClick = onImageClick,
            onCharacterAvatarClick = onCharacterAvatarClick,
            onVoiceTranscriptRefresh = onVoiceTranscriptRefresh,
            coordinator = coordinator,
            playlistIds = playlistIds,
            voicePlaybackLocked = voicePlaybackLocked,
            onVoicePlaybackCharge = onVoicePlaybackCharge,
            onVoicePlaybackFailed = onVoicePlaybackFailed,
            onTransferClick = onTransferClick,
            onDeliveryClick = onDeliveryClick,
            onPokeMessage = onPokeMessage,
            onCopyMessage = onCopyMessage,
            onQuoteMessage = onQuoteMessage,
            onRegenerateMessage = onRegenerateMessage,
            onDeleteMessage = onDeleteMessage,
            onOfficialLinkClick = onOfficialLinkClick,
            canOpenOfficialLinks = canOpenOfficialLinks
        )
    }
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit)(composer, 1)
    return Unit
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MessageBubbleContent(
    message: Message,
    stickerLibrary: StickerLibraryResponse?,
    imageLoading: Boolean,
    candyEntryEnabled: Boolean,
    onImageClick: (Any?) -> Any?,
    onCharacterAvatarClick: () -> Any?,
    onVoiceTranscriptRefresh: (Any?) -> Any?,
    coordinator: ChatVoicePlaybackCoordinator,
    playlistIds: List<*>,
    voicePlaybackLocked: Boolean,
    onVoicePlaybackCharge: (Any?, Any?) -> Any?,
    onVoicePlaybackFailed: (Any?, Any?) -> Any?,
    onTransferClick: (Any?) -> Any?,
    onDeliveryClick: (Any?) -> Any?,
    onPokeMessage: (Any?) -> Any?,
    onCopyMessage: (Any?) -> Any?,
    onQuoteMessage: (Any?) -> Any?,
    onRegenerateMessage: (Any?) -> Any?,
    onDeleteMessage: (Any?) -> Any?,
    onOfficialLinkClick: (Any?) -> Any?,
    canOpenOfficialLinks: Boolean
) {
    if (message.role == "system") {
        ChatCenteredNotice(text = message.content)
        return
    }
    val isMine = message.role == "user"
    var menuOpen by remember(message.id) { mutableStateOf(false) }
    val bubbleColor = if (isMine) FigmaChatSelfBubble else AppTheme.colors.bubbleOther
    val contentColor = AppTheme.colors.textPrimary
    Row(
        horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)
    ) {
        if (!isMine) {
            ChatLetterAvatar(name = "TA", modifier = Modifier.clickable { onCharacterAvatarClick() })
        }
        Column(
            horizontalAlignment = if (isMine) Alignment.End else Alignment.Start,
            modifier = Modifier.padding(horizontal = 8.dp).widthIn(max = 260.dp)
        ) {
            message.extraString("quote_content")?.let { quote ->
                Text(
                    text = "「${message.extraString("quote_sender") ?: ""}：$quote」",
                    style = AppTheme.typography.caption,
                    color = FigmaChatMuted,
                    maxLines = 2,
                    modifier = Modifier.padding(bottom = 2.dp)
                )
            }
            Box {
                if (message.contentType == "voice") {
                    ChatDetailScreenLambda109(
                        message,
                        isMine,
                        bubbleColor.value.toLong(),
                        contentColor.value.toLong(),
                        coordinator,
                        playlistIds,
                        voicePlaybackLocked,
                        onVoiceTranscriptRefresh,
                        onVoicePlaybackCharge,
                        onVoicePlaybackFailed,
                        { menuOpen = true },
                        0,
                        0
                    ).invoke(currentComposer, 0)
                } else {
                    Surface(
                        color = bubbleColor,
                        shape = RoundedCornerShape(14.dp),
                        modifier = Modifier.combinedClickable(
                            onClick = {
                                when (message.contentType) {
                                    "image" -> onImageClick(message)
                                    "transfer" -> onTransferClick(message)
                                }
                            },
                            onLongClick = { menuOpen = true }
                        )
                    ) {
                        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp)) {
                            BubbleBody(message, stickerLibrary, imageLoading, candyEntryEnabled, contentColor, onTransferClick)
                        }
                    }
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    val actions = buildList<Pair<String, (Any?) -> Any?>> {
                        add("复制" to onCopyMessage)
                        add("引用" to onQuoteMessage)
                        if (!isMine) add("拍一拍" to onPokeMessage)
                        if (!isMine) add("重新生成" to onRegenerateMessage)
                        add("删除" to onDeleteMessage)
                    }
                    actions.forEach { (label, action) ->
                        DropdownMenuItem(text = { Text(label) }, onClick = {
                            menuOpen = false
                            action(message)
                        })
                    }
                }
            }
            if (canOpenOfficialLinks && message.contentType == "text") {
                officialLinkPattern.find(message.content)?.let { match ->
                    TextButton(onClick = { onOfficialLinkClick(match.value) }) { Text("打开链接") }
                }
            }
            when {
                message.extra["delivery_status"] == "failed" -> Text(
                    text = "发送失败，点击重试",
                    style = AppTheme.typography.caption,
                    color = AppTheme.colors.error,
                    modifier = Modifier.clickable { onDeliveryClick(message) }
                )
                message.extra["local_pending"] == true -> Text("发送中…", style = AppTheme.typography.caption, color = FigmaChatMuted)
            }
        }
        if (isMine) {
            ChatLetterAvatar(name = "我")
        }
    }
}

@Composable
private fun BubbleBody(
    message: Message,
    stickerLibrary: StickerLibraryResponse?,
    imageLoading: Boolean,
    candyEntryEnabled: Boolean,
    contentColor: Color,
    onTransferClick: (Any?) -> Any?
) {
    val textStyle = AppTheme.typography.body
    when (message.contentType) {
        "image" -> when {
            imageLoading -> Text("图片打开中…", style = textStyle, color = contentColor)
            message.isLockedImage() -> {
                val cost = message.extraInt("cost") ?: 0
                Text(
                    text = if (candyEntryEnabled) "付费图片 · $cost 糖果，点击查看" else "付费图片，点击查看",
                    style = textStyle,
                    color = contentColor
                )
            }
            else -> {
                val items = (message.extra["photo_display_items"] as? List<*>)?.map { it.toString() }
                    ?: listOf(message.mediaUrl.orEmpty())
                items.forEach { item ->
                    Text(
                        text = if (item == "moodly://photo-moderation-blocked") "[图片内容不符合规范]" else "[图片]",
                        style = textStyle,
                        color = contentColor
                    )
                }
                message.content.takeIf { it.isNotBlank() && it != "[图片]" }?.let {
                    Text(it, style = AppTheme.typography.caption, color = contentColor)
                }
            }
        }
        "sticker" -> {
            val stickerId = message.extraString("sticker_id")
            val name = stickerLibrary?.stickers?.firstOrNull { it.id == stickerId }?.name
                ?: message.extraString("sticker_name")
                ?: message.content.removePrefix("[表情]").trim()
            Text("[表情] $name", style = textStyle, color = contentColor)
        }
        "transfer" -> {
            val amount = message.extraInt("amount") ?: 0
            Text("转账 $amount 糖果", style = AppTheme.typography.bodyStrong, color = contentColor)
            if (message.content.isNotBlank()) Text(message.content, style = AppTheme.typography.caption, color = contentColor)
            when (message.extraString("status")) {
                "claimed" -> Text("已领取", style = AppTheme.typography.caption, color = FigmaChatMuted)
                "refunded" -> Text("已退还", style = AppTheme.typography.caption, color = FigmaChatMuted)
                else -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("点击领取", style = AppTheme.typography.caption, color = AppTheme.colors.primary)
                    TextButton(onClick = {
                        onTransferClick(message.copy(extra = message.extra + ("transfer_action" to "refund")))
                    }) { Text("退还") }
                }
            }
        }
        else -> Text(message.content, style = textStyle, color = contentColor)
    }
}
