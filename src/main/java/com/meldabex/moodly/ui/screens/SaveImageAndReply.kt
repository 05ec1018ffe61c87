/*
 * Saves an image that the web page asked for into the gallery, then answers the page's bridge
 * callback with the saved URI, or with code 1005 if the save failed.
 */
package com.meldabex.moodly.ui.screens

import android.content.Context
import android.webkit.WebView
import androidx.compose.runtime.MutableState

internal suspend fun saveImageAndReply(
    context: Context,
    request: H5ImageDownloadRequest,
    webViewRef: MutableState<WebView?>
) {
    // If the WebView reference is null by the time the save finishes, no reply is sent in either
    // case.
    saveH5ImageToGallery(
        context,
        request.url,
        request.fileName
    ).fold(
        onSuccess = { uri ->
            webViewRef.value?.replyMoodlyBridge(
                callbackId = request.callbackId,
                data = mapOf("saved" to true, "uri" to uri)
            )
        },
        onFailure = {
            webViewRef.value?.replyMoodlyBridge(
                callbackId = request.callbackId,
                code = 1005,
                message = "image_save_failed"
            )
        }
    )
}
