/*
 * Uploads the images picked for the web page one at a time and answers its bridge callback once.
 * The batch stops at the first URI whose data cannot be read (code 1003), or whose upload fails or
 * returns a blank URL (code 1004). Uploads that already succeeded are then not reported. On full
 * success, the reply puts the first image's fields at the top level and the whole list under
 * "images".
 */
package com.meldabex.moodly.ui.screens

import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import com.meldabex.moodly.core.Resource

internal suspend fun uploadPickedImages(
    uris: List<Uri>,
    context: Context,
    callbackId: String,
    bridgeViewModel: H5BridgeViewModel,
    webViewRef: MutableState<WebView?>
) {
    val uploadedUrls = mutableListOf<Map<String, Any?>>()
    for (uri in uris) {
        val selection = uri.toH5BridgeImageSelection(context) ?: run {
            Log.w("MoodlyH5Bridge", "pickImage image_data_empty uri=$uri")
            webViewRef.value?.replyMoodlyBridge(callbackId, 1003, "image_data_empty")
            // This return ends the whole batch after sending one error reply.
            return
        }
        when (val result = bridgeViewModel.uploadImage(selection)) {
            is Resource.Success -> {
                val url = result.data.trim()
                if (url.isBlank()) {
                    Log.w("MoodlyH5Bridge", "pickImage upload_url_empty uri=$uri")
                    webViewRef.value?.replyMoodlyBridge(
                        callbackId = callbackId,
                        code = 1004,
                        message = "upload_url_empty"
                    )
                    return
                }
                // The same trimmed URL is exposed under three key names.
                uploadedUrls += mapOf(
                    "url" to url,
                    "mediaUrl" to url,
                    "media_url" to url,
                    "fileName" to selection.fileName,
                    "mimeType" to selection.mimeType,
                    "size" to selection.bytes.size
                )
            }

            is Resource.Error -> {
                Log.w("MoodlyH5Bridge", "pickImage upload_failed uri=$uri message=${result.message}")
                webViewRef.value?.replyMoodlyBridge(
                    callbackId = callbackId,
                    code = 1004,
                    message = result.message ?: "图片上传失败，请稍后重试"
                )
                return
            }

            // A Loading result adds no entry, and the loop moves on to the next URI.
            Resource.Loading -> Unit
        }
    }
    // With no URIs, first is an empty map, so the reply holds only an empty images list.
    val first = uploadedUrls.firstOrNull().orEmpty()
    webViewRef.value?.replyMoodlyBridge(
        callbackId = callbackId,
        data = first + mapOf("images" to uploadedUrls)
    )
}
