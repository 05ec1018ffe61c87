/*
 * Uploads the selected photos and sends the ones that succeed as a single image burst message.
 * Photos are optimized on a background dispatcher, then uploaded concurrently, and the results
 * keep the selection order. The results are split into successful responses, a count of errors
 * carrying one specific rejection message, and the first other failure. Any other failure aborts
 * the whole batch. If every photo was rejected, nothing is sent, and a partial rejection shows a
 * warning and sends the rest. The sending flag is reset before any toast, and the manual session
 * break extra is consumed into the message.
 */
package com.meldabex.moodly.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.model.UploadChatPhotoResponse
import com.meldabex.moodly.ui.chat.ChatDetailViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.sendChatPhotos(
    context: Context,
    viewModel: ChatDetailViewModel,
    chatId: String,
    photos: List<LocalStickerImageSelection>,
    isSendingChatPhotos: MutableState<Boolean>,
    pendingManualSessionBreak: MutableState<Boolean>
) {
    // Optimization runs on Dispatchers.Default to keep CPU work off the caller's thread.
    val optimizedPhotos = withContext(Dispatchers.Default) {
        photos.map { optimizePhotoChatSelection(it) }
    }
    // Each upload runs as its own async child of the receiver scope. awaitAll returns the results
    // in the same order as optimizedPhotos.
    val uploadResults = optimizedPhotos.map { selection ->
        async {
            viewModel.uploadChatPhoto(
                fileName = selection.fileName,
                fileBytes = selection.bytes,
                mimeType = selection.mimeType
            )
        }
    }.awaitAll()
    val uploadedResponses = buildList<UploadChatPhotoResponse> {
        uploadResults.forEach { result ->
            when (result) {
                is Resource.Success -> add(result.data as UploadChatPhotoResponse)
                else -> Unit
            }
        }
    }
    // Rejection is detected only by an exact match on this error message.
    val rejectedCount = uploadResults.count { result ->
        result is Resource.Error && result.message == "图片内容不符合规范，请换一张"
    }
    // Rejection errors are skipped here, so only other failures abort the send. An error with a
    // null message falls back to the generic upload failure text.
    val firstFailureMessage = uploadResults.firstNotNullOfOrNull { result ->
        when (result) {
            is Resource.Error -> if (result.message == "图片内容不符合规范，请换一张") {
                null
            } else {
                result.message ?: "照片上传失败，请稍后重试"
            }
            else -> null
        }
    }

    // Cleared before the early returns, so every path past the uploads ends the sending state.
    isSendingChatPhotos.value = false
    // A single non-rejection failure drops the whole batch. For example, with 3 photos where 2
    // succeed and 1 hits another error, only the toast shows and nothing is sent.
    if (firstFailureMessage != null) {
        Toast.makeText(
            context,
            firstFailureMessage ?: "照片上传失败，请稍后重试",
            Toast.LENGTH_SHORT
        ).show()
        return
    }
    // Reached only when every error was a rejection, so no successes means every selected photo
    // was rejected.
    if (uploadedResponses.isEmpty()) {
        Toast.makeText(
            context,
            "所选图片内容不符合规范，未发送",
            Toast.LENGTH_SHORT
        ).show()
        return
    }
    // For example, with 3 photos and 1 rejected, the toast reports 1 skipped and the other 2 are
    // still sent.
    if (rejectedCount > 0) {
        Toast.makeText(
            context,
            "$rejectedCount 张图片内容不符合规范，已跳过",
            Toast.LENGTH_SHORT
        ).show()
    }

    val mediaUrls = uploadedResponses.map { response -> response.mediaUrl }
    // Blocked photos keep a marker so the display list follows the upload order.
    val displayItems = buildList<String> {
        // For results [A ok, rejected, B ok], displayItems becomes [A, marker, B] while mediaUrls
        // stays [A, B].
        uploadResults.forEach { result ->
            when (result) {
                is Resource.Success -> (result.data as? UploadChatPhotoResponse)?.mediaUrl?.let { add(it) }
                is Resource.Error -> if (result.message == "图片内容不符合规范，请换一张") {
                    add("moodly://photo-moderation-blocked")
                }
                else -> Unit
            }
        }
    }
    val mediaIds = uploadedResponses.map { response -> response.mediaId }
    // photo_count counts only the uploaded photos, not the markers. With Map plus, keys from the
    // session break extra replace these on any clash.
    val messageExtras = mapOf<String, Any>(
        "photo_media_urls" to mediaUrls,
        "photo_display_items" to displayItems,
        "photo_count" to mediaUrls.size,
        "photo_client" to "android"
    ) + consumeManualSessionBreakExtra(pendingManualSessionBreak)
    // mediaUrls.first() cannot throw here because the empty case returned above.
    viewModel.sendMessage(
        chatId = chatId,
        text = "[图片]",
        type = "image",
        mediaUrl = mediaUrls.first(),
        photoMediaIds = mediaIds,
        extras = messageExtras,
        photoBurstDisplayText = "[图片]",
        allowDuplicateTextSend = false,
        photoBurst = true
    )
}
