/*
 * Renders one chat message and supplies the helpers the chat screen uses around it. MessageBubble
 * casts its typed callbacks to the untyped ones of the MessageBubbleContent holder and invokes it
 * with the current composer; messageBubble picks the layout by role and contentType, turns images,
 * stickers and transfers into a text body, and opens a long-press menu whose entries depend on who
 * sent the message. Small helpers decide when a message is a nudge or call summary, which reply
 * carries the inner-voice accessory, and how a quote becomes send extras. The rest keeps per-chat
 * drafts and the one-shot new-topic flag, and reads and shrinks picked images before upload.
 */
package com.meldabex.moodly.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.meldabex.moodly.data.model.*
import com.meldabex.moodly.ui.chat.CandyInsufficientSource
import com.meldabex.moodly.ui.theme.AppTheme
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap

/** The user's bubble colour and the muted text of the chat (time pills, notices). */
internal val FigmaChatSelfBubble = Color(0xFFE9E2FF)
internal val FigmaChatMuted = Color(0xFF9A94AD)

/**
 * Both checks compare contentType with one exact, case-sensitive string.
 */
internal fun isVoiceCallSummaryMessage(message: Message): Boolean = message.contentType == "voice_call_summary"

internal fun isNudgeAction(message: Message): Boolean = message.contentType == "nudge"

/** "你拍了拍「林夏」" plus the chat's poke suffix, or "「林夏」拍了拍你". */
internal fun nudgeSystemText(message: Message, characterName: String, pokeReceiveSuffix: String): String {
    // A blank name becomes "TA", so the brackets are never shown empty.
    val name = characterName.ifBlank { "TA" }
    // Only the "user" role counts as the user poking; any other role is read as the character
    // poking the user, and only the user's own poke gets the suffix.
    return if (message.role == "user") "你拍了拍「$name」$pokeReceiveSuffix" else "「$name」拍了拍你"
}

/** The reply the inner OS goes under: one offering an inner OS that ends its turn (the newest waits while replies queue). */
internal fun List<Message>.innerOSSourceMessage(index: Int, isQueuedAssistantDeliveryActive: Boolean): Message? {
    // get throws IndexOutOfBoundsException for an index outside the list, so the caller must pass
    // a valid one.
    val message = get(index)
    val next = getOrNull(index + 1)
    // A message qualifies only when it is from the assistant, offers an inner OS (flagged
    // available or already present as a map) and ends a run of assistant replies. Example: for
    // [user, assistant A, assistant B], A is rejected because B follows; B is returned when no
    // queued delivery is active and null while one is.
    return message.takeIf {
        it.role == "assistant" && (it.extra["inner_os_available"] == true || it.extra["inner_os"] is Map<*, *>) &&
            next?.role != "assistant" && (next != null || !isQueuedAssistantDeliveryActive)
    }
}

@Composable
internal fun VoiceCallSummaryNotice(message: Message) = NudgeSystemNotice(message.content.ifBlank { "语音通话已结束" })

@Composable
internal fun NudgeSystemNotice(text: String) = Text(text, color = FigmaChatMuted, modifier = Modifier.padding(horizontal = 32.dp))

@Composable
internal fun ChatRegenerationDivider(modifier: Modifier = Modifier) = Text("—— 以下为重新生成的回复 ——", modifier.padding(start = 24.dp), FigmaChatMuted)

/** The character's inner voice under a reply: offered, then locked with its price, then open (collapsible). */
@Composable
internal fun InnerOSAccessory(
    sourceMessage: Message,
    unlockLoading: Boolean,
    collapsed: Boolean,
    onInnerOSClick: () -> Unit,
    onCollapseClick: () -> Unit
) {
    // A missing or non-map inner_os leaves innerOS null, which falls to the else branch and offers
    // generation.
    val innerOS = sourceMessage.extra["inner_os"] as? Map<*, *>
    Column(modifier = Modifier.padding(start = 48.dp)) {
        // Only the exact statuses "unlocked" and "locked" get their own branches; any other
        // status, or none, shows the generate button.
        when (innerOS?.get("status")) {
            "unlocked" -> {
                TextButton(onClick = onCollapseClick) { Text(if (collapsed) "展开心声" else "收起心声") }
                // A missing content shows an empty string after the label rather than the word
                // null.
                if (!collapsed) Text("TA的心声：${innerOS["content"] ?: ""}", color = AppTheme.colors.textSecondary)
            }
            "locked" -> TextButton(onClick = onInnerOSClick, enabled = !unlockLoading) {
                // Both buttons are disabled while unlockLoading. The price is 1 candy when cost is
                // absent or not a number, and toInt truncates a fraction, so a cost of 2.7 shows
                // 2.
                Text(if (unlockLoading) "解锁中…" else "解锁心声（${(innerOS["cost"] as? Number)?.toInt() ?: 1} 糖果）")
            }
            else -> TextButton(onClick = onInnerOSClick, enabled = !unlockLoading) { Text(if (unlockLoading) "生成中…" else "听听TA的心声") }
        }
    }
}

/** One message bubble: it runs through its holder, MessageBubbleContent. */
@Composable
internal fun MessageBubble(
    message: Message, characterAvatar: String, userAvatarUrl: String, stickerLibrary: StickerLibraryResponse?,
    imageAccessLoadingIds: Set<String>, candyEntryEnabled: Boolean, onImageClick: (Message) -> Unit,
    onCharacterAvatarClick: () -> Unit, onVoiceTranscriptRefresh: (Message) -> Unit,
    voicePlaybackCoordinator: ChatVoicePlaybackCoordinator, voicePlaybackPlaylistIds: List<String>,
    voicePlaybackLocked: Boolean, onVoicePlaybackCharge: (Message, AvailableVoice) -> Unit,
    onVoicePlaybackFailed: (Message, Throwable) -> Unit, onTransferClick: (Message) -> Unit,
    onDeliveryClick: (Message) -> Unit, onPokeMessage: (Message) -> Unit, onCopyMessage: (Message) -> Unit,
    onQuoteMessage: (Message) -> Unit, onRegenerateMessage: (Message) -> Unit, onDeleteMessage: (Message) -> Unit,
    onOfficialLinkClick: ((String) -> Unit)?, canOpenOfficialLinks: Boolean = onOfficialLinkClick != null
) {
    // Each lambda casts its Any? argument back to the typed callback's type, throwing
    // ClassCastException on a wrong type. A null onOfficialLinkClick makes link taps do nothing,
    // and canOpenOfficialLinks defaults to false in that case. The trailing zeros and the 0 given
    // to invoke are forwarded as they stand.
    MessageBubbleContent(
        message, characterAvatar, userAvatarUrl, stickerLibrary, imageAccessLoadingIds, candyEntryEnabled,
        { onImageClick(it as Message) }, onCharacterAvatarClick, { onVoiceTranscriptRefresh(it as Message) },
        voicePlaybackCoordinator, voicePlaybackPlaylistIds, voicePlaybackLocked,
        { m, voice -> onVoicePlaybackCharge(m as Message, voice as AvailableVoice) },
        { m, error -> onVoicePlaybackFailed(m as Message, error as Throwable) },
        { onTransferClick(it as Message) }, { onDeliveryClick(it as Message) }, { onPokeMessage(it as Message) },
        { onCopyMessage(it as Message) }, { onQuoteMessage(it as Message) }, { onRegenerateMessage(it as Message) },
        { onDeleteMessage(it as Message) }, { onOfficialLinkClick?.invoke(it as String) }, canOpenOfficialLinks, 0, 0, 0, 0
    ).invoke(currentComposer, 0)
}

/** The bubble of MessageBubbleContent: the quote, the body by kind, and the long-press actions. */
@OptIn(ExperimentalFoundationApi::class)
fun messageBubble(
    message: Message, characterAvatar: String, userAvatarUrl: String, stickerLibrary: StickerLibraryResponse?,
    imageAccessLoadingIds: Set<*>, candyEntryEnabled: Boolean, onImageClick: (Any?) -> Any?,
    onCharacterAvatarClick: () -> Any?, onVoiceTranscriptRefresh: (Any?) -> Any?,
    coordinator: ChatVoicePlaybackCoordinator, playlistIds: List<*>, voicePlaybackLocked: Boolean,
    onVoicePlaybackCharge: (Any?, Any?) -> Any?, onVoicePlaybackFailed: (Any?, Any?) -> Any?,
    onTransferClick: (Any?) -> Any?, onDeliveryClick: (Any?) -> Any?, onPokeMessage: (Any?) -> Any?,
    onCopyMessage: (Any?) -> Any?, onQuoteMessage: (Any?) -> Any?, onRegenerateMessage: (Any?) -> Any?,
    onDeleteMessage: (Any?) -> Any?, onOfficialLinkClick: (Any?) -> Any?, canOpenOfficialLinks: Boolean, changed: Int,
    changed1: Int, changed2: Int, default: Int, composer: Composer, changedByCaller: Int
): Any? = runWithComposer(composer) {
    // Only "user" counts as the user's own message; every other non-system role is laid out as the
    // character's.
    val isMine = message.role == "user"
    // System messages return early with a plain notice, so they get no bubble, quote or menu.
    if (message.role == "system") return@runWithComposer NudgeSystemNotice(message.content)
    // Keyed on message.id, so a slot that comes to show another message starts with the menu
    // closed.
    val menuOpen = remember(message.id) { mutableStateOf(false) }
    val bubbleColor = if (isMine) FigmaChatSelfBubble else AppTheme.colors.bubbleOther
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalAlignment = if (isMine) Alignment.End else Alignment.Start) {
        // Only the character's messages get the tappable avatar label.
        if (!isMine) TextButton(onClick = { onCharacterAvatarClick() }) { Text("TA") }
        // The quote line shows only when quote_content is present; a missing sender leaves an
        // empty name before the colon.
        message.extraString("quote_content")?.let { Text("「${message.extraString("quote_sender").orEmpty()}：$it」", color = FigmaChatMuted) }
        // Voice messages are drawn by VoiceBubbleContent, which gets the bubble and text colours
        // as packed Long bits and a callback that opens this same long-press menu.
        if (message.contentType == "voice") {
            VoiceBubbleContent(
                message, isMine, bubbleColor.value.toLong(), AppTheme.colors.textPrimary.value.toLong(), coordinator, playlistIds,
                voicePlaybackLocked, onVoiceTranscriptRefresh, onVoicePlaybackCharge, onVoicePlaybackFailed, { menuOpen.value = true }, 0, 0
            ).invoke(currentComposer, 0)
        } else {
            // Every other kind becomes one text body, and unknown kinds show the raw content. A
            // sticker's name comes from the library by sticker_id, falling back to sticker_name; a
            // transfer shows its amount (0 when missing), and any status other than claimed or
            // refunded reads as claimable.
            val body = when (message.contentType) {
                "image" -> when {
                    // The loading check comes first, so an image being opened shows progress even
                    // when it is locked.
                    message.id in imageAccessLoadingIds -> "图片打开中…"
                    // The price shows only when the candy entry is on; a missing cost reads as 0.
                    message.isLockedImage() -> if (candyEntryEnabled) "付费图片 · ${message.extraInt("cost") ?: 0} 糖果，点击查看" else "付费图片，点击查看"
                    else -> (message.extra["photo_display_items"] as? List<*> ?: listOf(message.mediaUrl)).joinToString(" ") {
                        // Each item becomes one placeholder, joined by spaces: three display items
                        // show three tags. Without photo_display_items the single mediaUrl is
                        // used, so a plain image shows one tag, and the moderation marker swaps in
                        // the blocked-content tag.
                        if (it == "moodly://photo-moderation-blocked") "[图片内容不符合规范]" else "[图片]"
                    }
                }
                "sticker" -> "[表情] " + (stickerLibrary?.stickers?.firstOrNull { it.id == message.extraString("sticker_id") }?.name ?: message.extraString("sticker_name"))
                "transfer" -> "转账 ${message.extraInt("amount") ?: 0} 糖果 " + when (message.extraString("status")) {
                    "claimed" -> "已领取"
                    "refunded" -> "已退还"
                    else -> "点击领取"
                }
                else -> message.content
            }
            // A tap acts only on images and transfers; a long press on any kind opens the menu.
            Text(
                body,
                modifier = Modifier.background(bubbleColor).padding(10.dp).combinedClickable(
                    onClick = {
                        if (message.contentType == "image") onImageClick(message)
                        if (message.contentType == "transfer") onTransferClick(message)
                    },
                    onLongClick = { menuOpen.value = true }
                )
            )
            // Only a pending transfer offers a refund.
            if (message.contentType == "transfer" && message.extraString("status") == "pending") {
                // The refund reuses onTransferClick with a copy whose extras add
                // transfer_action=refund; + builds a new map, so the shown message keeps its own
                // extras.
                TextButton(onClick = { onTransferClick(message.copy(extra = message.extra + ("transfer_action" to "refund"))) }) { Text("退还") }
            }
        }
        // Links are offered only on plain text messages, and only when opening is allowed.
        if (canOpenOfficialLinks && message.contentType == "text") {
            Regex("https?://[^\\s，。]+").find(message.content)?.let { link ->
                TextButton(onClick = { onOfficialLinkClick(link.value) }) { Text("打开链接") }
            }
        }
        // Each entry closes the menu first and then runs its action on this message.
        DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
            // listOfNotNull drops the null pairs, so the user's messages get copy, quote and
            // delete, while the character's also get poke and regenerate, in that order.
            listOfNotNull(
                "复制" to onCopyMessage, "引用" to onQuoteMessage, ("拍一拍" to onPokeMessage).takeIf { !isMine },
                ("重新生成" to onRegenerateMessage).takeIf { !isMine }, "删除" to onDeleteMessage
            ).forEach { (label, action) ->
                DropdownMenuItem(text = { Text(label) }, onClick = {
                    menuOpen.value = false
                    action(message)
                })
            }
        }
    }
}

/** The message the next send quotes. */
data class QuotedMessage(val messageId: String, val senderName: String, val content: String) {
    /**
     * The keys match the ones messageBubble reads back (quote_sender, quote_content), so a sent
     * quote reappears as the bubble's quote line.
     */
    fun toExtras(): Map<String, Any> = mapOf("quote_message_id" to messageId, "quote_sender" to senderName, "quote_content" to content)
}

@Composable
fun QuotedMessagePreview(quotedMessage: QuotedMessage, onCancel: () -> Unit, modifier: Modifier = Modifier) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = modifier) {
        // Long quotes are cut at two lines, and the text takes the free width, leaving room for
        // the cancel button.
        Text("引用 ${quotedMessage.senderName}：${quotedMessage.content}", maxLines = 2, modifier = Modifier.weight(1f))
        TextButton(onClick = onCancel) { Text("取消引用") }
    }
}

/** The unsent text of each chat, kept while the app runs. */
object ChatInputDraftStore {
    /**
     * A concurrent map, so saves and loads from different threads can interleave; nothing here
     * removes an entry, and drafts last only as long as the process.
     */
    private val drafts = ConcurrentHashMap<String, String>()

    fun save(chatId: String, text: String) {
        // Saving overwrites the earlier draft for that chat.
        drafts[chatId] = text
    }

    /**
     * An unknown chat loads as an empty string, not null.
     */
    fun load(chatId: String): String = drafts[chatId].orEmpty()
}

/** The open "candy is short" prompt: the balance and the action that needed more. */
data class CandyInsufficientPrompt(val balance: Int, val source: CandyInsufficientSource)

/** A short haptic tick when the character's reply arrives. */
fun performIncomingMessageCue(view: View) {
    /**
     * KEYBOARD_TAP is a light tick; it may not be felt when haptics are off for the view or the
     * device.
     */
    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
}

/** An image picked on the device (a chat photo or a new sticker), read into memory. */
class LocalStickerImageSelection(val fileName: String, val bytes: ByteArray, val mimeType: String)

/** Reads a picked image; null when it cannot be read. */
fun readLocalImageSelection(context: Context, uri: Uri): LocalStickerImageSelection? {
    val resolver = context.contentResolver
    /**
     * The whole file is held in memory, and a null stream ends the read with null.
     */
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
    /**
     * Falls back to "photo.jpg" when the provider returns no row or no display name.
     */
    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: "photo.jpg"
    /**
     * The MIME type defaults to image/jpeg when the resolver reports none.
     */
    return LocalStickerImageSelection(name, bytes, resolver.getType(uri) ?: "image/jpeg")
}

/** A photo over 1.5 MB is scaled to at most 2048 px on its long side as JPEG; a smaller or undecodable one is sent as it is. */
fun optimizePhotoChatSelection(selection: LocalStickerImageSelection): LocalStickerImageSelection {
    // Files at or under the limit go out untouched; exactly 1,500,000 bytes still counts as small.
    if (selection.bytes.size <= 1_500_000) return selection
    val bitmap = BitmapFactory.decodeByteArray(selection.bytes, 0, selection.bytes.size) ?: return selection
    // minOf with 1 means an image is never enlarged: a 4000×3000 photo gets 0.512 and becomes
    // 2048×1536, while an 1800×1200 one over the byte limit keeps scale 1 and is only re-encoded.
    val scale = minOf(1f, 2048f / maxOf(bitmap.width, bitmap.height))
    val scaled = Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
    val out = ByteArrayOutputStream()
    // JPEG at quality 85; JPEG has no alpha channel, so a transparent source loses its
    // transparency.
    scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
    // The extension is replaced with .jpg, and a name with no dot just gains it, e.g. "IMG"
    // becomes "IMG.jpg".
    return LocalStickerImageSelection(selection.fileName.substringBeforeLast('.') + ".jpg", out.toByteArray(), "image/jpeg")
}

/** The "new topic" switch: the next send carries the session break once, then it is off. */
fun consumeManualSessionBreakExtra(state: MutableState<Boolean>): Map<String, Any> {
    // When the switch is off, nothing is added and the state is left as it is.
    if (!state.value) return emptyMap()
    // Cleared before returning, so a second send without switching it on again adds no break.
    state.value = false
    return mapOf("manual_session_break" to true)
}
