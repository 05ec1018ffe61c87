/*
 * Sends the H5 page's file-input requests to an activity-result launcher and mirrors the page's
 * console output to Logcat. The WebView's filePathCallback is parked in shared state, where
 * whoever handles the launcher result can complete it.
 */
package com.meldabex.moodly.ui.screens

import android.net.Uri
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class LegalWebChromeClient(
    private val fileChooser: ManagedActivityResultLauncher<String, List<@JvmSuppressWildcards Uri>>,
    private val pendingFileChooserCallback: MutableState<ValueCallback<Array<Uri>>?>,
) : WebChromeClient() {
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?,
    ): Boolean {
        // A callback that is still waiting is answered with null first, so an earlier request is
        // not left unanswered when a new one replaces it.
        pendingFileChooserCallback.value?.onReceiveValue(null)
        pendingFileChooserCallback.value = filePathCallback
        val acceptsImages = fileChooserParams?.acceptTypes
            ?.let { it.isEmpty() || it.any { type -> type.isBlank() || type.contains("image", ignoreCase = true) } }
            ?: true
        fileChooser.launch(if (acceptsImages) "image/*" else "*/*")
        return true
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        if (consoleMessage == null) {
            return super.onConsoleMessage(consoleMessage)
        }
        Log.d(
            "MoodlyH5Console",
            "${consoleMessage.messageLevel()}: ${consoleMessage.message()} @ ${consoleMessage.sourceId()}:${consoleMessage.lineNumber()}",
        )
        // Returning true marks the message as handled. A null message falls back to the default
        // handling above.
        return true
    }
}
