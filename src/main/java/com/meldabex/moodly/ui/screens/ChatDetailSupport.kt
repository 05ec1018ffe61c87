package com.meldabex.moodly.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.meldabex.moodly.ui.chat.CandyInsufficientSource
import com.meldabex.moodly.ui.theme.AppTheme
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap

/** The message the next send quotes. */
data class QuotedMessage(
    val messageId: String,
    val senderName: String,
    val content: String
) {
    /** What the send carries so the server and the bubble know the quote. */
    fun toExtras(): Map<String, Any> = mapOf(
        "quote_message_id" to messageId,
        "quote_sender" to senderName,
        "quote_content" to content
    )
}

@Composable
fun QuotedMessagePreview(
    quotedMessage: QuotedMessage,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier
) {
    Surface(
        color = AppTheme.colors.softGreyBackground,
        shape = RoundedCornerShape(8.dp),
        modifier = modifier.fillMaxWidth()
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(start = 10.dp)) {
            Text(
                text = "引用 ${quotedMessage.senderName}：${quotedMessage.content}",
                style = AppTheme.typography.caption,
                color = AppTheme.colors.textSecondary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            TextButton(onClick = onCancel) { Text("取消引用", style = AppTheme.typography.caption) }
        }
    }
}

/** The unsent text of each chat, kept while the app runs. */
object ChatInputDraftStore {
    private val drafts = ConcurrentHashMap<String, String>()

    fun save(chatId: String, text: String) {
        if (text.isEmpty()) drafts.remove(chatId) else drafts[chatId] = text
    }

    fun load(chatId: String): String = drafts[chatId].orEmpty()
}

/** The open "candy is short" prompt: the balance and the action that needed more. */
data class CandyInsufficientPrompt(
    val balance: Int,
    val source: CandyInsufficientSource
)

/** A short haptic tick when the character's reply arrives. */
fun performIncomingMessageCue(view: View) {
    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
}

/** An image picked on the device (a chat photo or a new sticker), read into memory. */
class LocalStickerImageSelection(
    val fileName: String,
    val bytes: ByteArray,
    val mimeType: String
)

/** Reads a picked image; null when it cannot be read. */
fun readLocalImageSelection(context: Context, uri: Uri): LocalStickerImageSelection? = runCatching {
    val resolver = context.contentResolver
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    } ?: uri.lastPathSegment ?: "photo.jpg"
    LocalStickerImageSelection(name, bytes, resolver.getType(uri) ?: "image/jpeg")
}.getOrNull()

private const val PHOTO_MAX_BYTES = 1_500_000
private const val PHOTO_MAX_SIDE = 2048

/**
 * A photo over 1.5 MB is scaled to at most 2048 px on its long side and saved as JPEG; a smaller
 * one, or one that cannot be decoded, is sent as it is.
 */
fun optimizePhotoChatSelection(selection: LocalStickerImageSelection): LocalStickerImageSelection {
    if (selection.bytes.size <= PHOTO_MAX_BYTES) return selection
    val bitmap = BitmapFactory.decodeByteArray(selection.bytes, 0, selection.bytes.size) ?: return selection
    val scale = minOf(1f, PHOTO_MAX_SIDE.toFloat() / maxOf(bitmap.width, bitmap.height))
    val scaled = if (scale < 1f) {
        Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
    } else {
        bitmap
    }
    val out = ByteArrayOutputStream()
    if (!scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)) return selection
    return LocalStickerImageSelection(
        fileName = selection.fileName.substringBeforeLast('.') + ".jpg",
        bytes = out.toByteArray(),
        mimeType = "image/jpeg"
    )
}

/** The "new topic" switch: the next send carries the session break once, then it is off. */
fun consumeManualSessionBreakExtra(state: MutableState<Boolean>): Map<String, Any> {
    if (!state.value) return emptyMap()
    state.value = false
    return mapOf("manual_session_break" to true)
}
