/*
 * Shows a web page in a WebView and answers the JSON messages the page posts through the bridge.
 * Each message carries an action, a callback id and params; onBridgeMessage parses it with Gson on
 * the screen's scope and routes it to native navigation, another web page, closing, image picking
 * or image saving, replying through the WebView when the action has a result. Picked images and
 * file-chooser results come back through activity result launchers whose pending ids and callbacks
 * sit in remembered state and are cleared once used. Reloads follow the view model's counter, and
 * WebViewCloseDisposable gets the start time and page details when the screen opens.
 */
package com.meldabex.moodly.ui.screens

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.navigation.compose.hiltViewModel
import com.google.gson.Gson
import com.meldabex.moodly.ui.components.AppBackButton
import com.meldabex.moodly.ui.theme.AppTheme
import kotlinx.coroutines.launch

/**
 * Field names must match the JSON keys action, callbackId and params for Gson to fill them;
 * missing keys stay null.
 */
private class MoodlyBridgeMessage(val action: String?, val callbackId: String?, val params: Map<String, Any?>?)

/** A legal or activity page in a WebView under a bar with [title]; the page may call the app's bridge. */
@Composable
fun LegalWebViewScreen(
    title: String,
    url: String,
    source: String,
    activityId: String?,
    onBack: () -> Unit,
    onLegalWebView: (String, String, String, String?) -> Unit,
    onOpenNativeRoute: (String, Map<String, Any?>) -> Boolean,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val h5BridgeViewModel: H5BridgeViewModel = hiltViewModel()
    /**
     * Filled in by the factory; until the WebView exists it is null, and a reload request then
     * does nothing.
     */
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    val pendingImageCallbackId = remember { mutableStateOf<String?>(null) }
    val pendingFileChooserCallback = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    // The factory takes these too; no bridge action needs a permission or a camera target.
    val pendingImageUri = remember { mutableStateOf<Uri?>(null) }
    val pendingPermissionCallbackId = remember { mutableStateOf<String?>(null) }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        val callbackId = pendingImageCallbackId.value ?: return@rememberLauncherForActivityResult
        // Cleared before the upload starts, so a later pick with no new request is ignored rather
        // than answered a second time.
        pendingImageCallbackId.value = null
        // The upload runs on the screen's scope and replies to the stored callbackId; leaving the
        // screen cancels it.
        scope.launch { uploadPickedImages(uris, context, callbackId, h5BridgeViewModel, webViewRef) }
    }
    val fileChooser = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        pendingFileChooserCallback.value?.onReceiveValue(uris.takeIf { it.isNotEmpty() }?.toTypedArray())
        pendingFileChooserCallback.value = null
    }

    /**
     * Launching on the screen's scope runs the handling there instead of on the thread the
     * JavaScript bridge calls from.
     */
    val onBridgeMessage: (Any?, Any?) -> Unit = { view, text ->
        scope.launch {
            // Bad JSON, or text that parses to null, drops the message with no reply.
            val message = runCatching { Gson().fromJson(text.toString(), MoodlyBridgeMessage::class.java) }.getOrNull()
                ?: return@launch
            // A missing callbackId or params becomes empty, and param turns an absent key into an
            // empty string, so the values read through param are never null.
            val callbackId = message.callbackId.orEmpty()
            val params = message.params.orEmpty()
            fun param(key: String) = params[key]?.toString().orEmpty()
            // Unknown actions are ignored with no reply. openWebView falls back to the source
            // legal_webview, and saveImage names the file moodly_<millis>.jpg when the page gives
            // no name.
            when (message.action) {
                "openNativeRoute" -> (view as WebView).replyMoodlyBridge(
                    callbackId,
                    data = mapOf("opened" to onOpenNativeRoute(param("route"), params))
                )
                "openWebView" -> onLegalWebView(
                    param("title"), param("url"), param("source").ifBlank { "legal_webview" }, params["activityId"]?.toString()
                )
                "close" -> onBack()
                "pickImage" -> {
                    // The id is stored before launching so the picker result can reply to it; a
                    // second pickImage before the first returns overwrites it.
                    pendingImageCallbackId.value = callbackId
                    // The contract allows several picks, and the request limits them to images.
                    imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }
                "saveImage" -> saveImageAndReply(
                    context,
                    H5ImageDownloadRequest(param("url"), param("fileName").ifBlank { "moodly_${System.currentTimeMillis()}.jpg" }, callbackId),
                    webViewRef
                )
            }
        }
    }

    /**
     * analyticsPage is activity_webview only for the source profile_activity; every other source
     * is labelled legal_webview. A null activityId is passed as an empty string.
     */
    val webViewFactory = LegalWebViewFactory(
        onBridgeMessage = onBridgeMessage,
        analyticsPage = if (source == "profile_activity") "activity_webview" else "legal_webview",
        webViewRef = webViewRef,
        source = source,
        activityId = activityId.orEmpty(),
        url = url,
        h5BridgeViewModel = h5BridgeViewModel,
        pendingImageUri = pendingImageUri,
        title = title,
        onClose = { onBack() },
        onOpenPage = { t, u, s, a -> onLegalWebView(t as String, u as String, s as String, a as String?) },
        imagePicker = imagePicker,
        pendingImageCallbackId = pendingImageCallbackId,
        permissionLauncher = permissionLauncher,
        scope = scope,
        pendingPermissionCallbackId = pendingPermissionCallbackId,
        fileChooser = fileChooser,
        pendingFileChooserCallback = pendingFileChooserCallback,
        channel = MoodlyJSBridgeChannel,
    )
    val reloadRequests by h5BridgeViewModel.reloadRequests.collectAsState()
    /**
     * The effect restarts whenever the count changes; the starting 0 is skipped, so the page loads
     * once on entry and reloads on each later request.
     */
    LaunchedEffect(reloadRequests) {
        if (reloadRequests > 0) webViewRef.value?.reload()
    }
    /**
     * Keyed on Unit, so startedAt is taken once when the screen enters composition, not on each
     * recomposition.
     */
    DisposableEffect(Unit) {
        WebViewCloseDisposable(
            startedAt = System.currentTimeMillis(),
            source = source,
            webViewParams = mapOf("source" to source, "activity_id" to activityId.orEmpty(), "title" to title, "url" to url)
        )
    }

    Column(Modifier.fillMaxSize().background(AppTheme.colors.surface)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppBackButton(onBack = onBack)
            Text(title, style = AppTheme.typography.navigationTitle, maxLines = 1)
        }
        // The factory runs once per view: it builds the WebView, which publishes itself into
        // webViewRef, and then loads url; onRelease destroys the view when it leaves.
        AndroidView(
            factory = { webViewFactory(it).apply { loadUrl(url) } },
            modifier = Modifier.fillMaxWidth().weight(1f),
            onRelease = { it.destroy() }
        )
    }
}
