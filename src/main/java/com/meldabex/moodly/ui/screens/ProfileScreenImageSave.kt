/*
 * Saves an image requested by the H5 page to the gallery and answers the page's bridge call under
 * the same callbackId. On success the reply is {saved: true, uri}; on any failure it is code 1005
 * with "image_save_failed".
 */
package com.meldabex.moodly.ui.screens

import android.content.Context
import android.webkit.WebView
import androidx.compose.runtime.MutableState

private suspend fun replyImageSave(
    context: Context,
    imageUrl: String,
    fileName: String,
    callbackId: String,
    webViewRef: MutableState<WebView?>,
) {
    // If webViewRef has been cleared by the time saving ends, no reply is sent.
    saveH5ImageToGallery(context, imageUrl, fileName).fold(
        onSuccess = { uri ->
            webViewRef.value?.replyMoodlyBridge(
                callbackId = callbackId,
                data = mapOf(
                    "saved" to true,
                    "uri" to uri,
                ),
            )
        },
        onFailure = {
            webViewRef.value?.replyMoodlyBridge(
                callbackId = callbackId,
                code = 1005,
                message = "image_save_failed",
            )
        },
    )
}
