package com.meldabex.moodly.ui.screens

import android.net.Uri
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.navigation.compose.hiltViewModel
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.meldabex.moodly.ui.components.AppBackButton
import com.meldabex.moodly.ui.theme.AppTheme
import kotlinx.coroutines.launch

/** One call from the page: the JSON text {"action": String, "callbackId": String, "params": {…}}. */
internal data class MoodlyBridgeMessage(
    val action: String,
    val callbackId: String,
    val params: Map<String, Any?>,
)

private val bridgeParamsType = object : TypeToken<Map<String, Any?>>() {}.type

/** Reads a message posted by the page; null when it is not a JSON object with an action. */
internal fun parseMoodlyBridgeMessage(text: String): MoodlyBridgeMessage? = runCatching {
    val json = JsonParser.parseString(text).asJsonObject
    val params = json.get("params")?.takeIf { it.isJsonObject }
        ?.let { Gson().fromJson<Map<String, Any?>>(it, bridgeParamsType) }
        .orEmpty()
    MoodlyBridgeMessage(
        action = json.get("action").asString,
        callbackId = json.get("callbackId")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty(),
        params = params
    )
}.getOrNull()

/**
 * A legal or activity page in a WebView under a top bar with [title] and a back button. The page
 * talks to the app through the Moodly bridge (see [MoodlyJSBridgeScript]).
 */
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
    val currentOnBack by rememberUpdatedState(onBack)
    val currentOnLegalWebView by rememberUpdatedState(onLegalWebView)
    val currentOnOpenNativeRoute by rememberUpdatedState(onOpenNativeRoute)

    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    val pendingImageCallbackId = remember { mutableStateOf<String?>(null) }
    val pendingFileChooserCallback = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    // The factory also takes these; none of the bridge's actions needs a runtime permission or a
    // camera target (the photo picker and the MediaStore writes need neither), so they stay unused.
    val pendingImageUri = remember { mutableStateOf<Uri?>(null) }
    val pendingPermissionCallbackId = remember { mutableStateOf<String?>(null) }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        pendingPermissionCallbackId.value = null
    }

    // pickImage: the picked images are uploaded and the page gets their URLs in one reply.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        val callbackId = pendingImageCallbackId.value ?: return@rememberLauncherForActivityResult
        pendingImageCallbackId.value = null
        scope.launch { uploadPickedImages(uris, context, callbackId, h5BridgeViewModel, webViewRef) }
    }
    // <input type="file"> on the page; an empty pick cancels the chooser.
    val fileChooser = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        pendingFileChooserCallback.value?.onReceiveValue(uris.takeIf { it.isNotEmpty() }?.toTypedArray())
        pendingFileChooserCallback.value = null
    }

    val onBridgeMessage: (Any?, Any?) -> Unit = { view, text ->
        scope.launch {
            val webView = view as WebView
            val message = parseMoodlyBridgeMessage(text.toString())
            if (message == null) {
                Log.w("MoodlyH5Bridge", "unreadable bridge message: $text")
                return@launch
            }
            val params = message.params
            when (message.action) {
                "openNativeRoute" -> {
                    val opened = currentOnOpenNativeRoute(params["route"]?.toString().orEmpty(), params)
                    webView.replyMoodlyBridge(message.callbackId, data = mapOf("opened" to opened))
                }

                "openWebView" -> {
                    val nextUrl = params["url"]?.toString().orEmpty()
                    webView.replyMoodlyBridge(message.callbackId, data = mapOf("opened" to nextUrl.isNotBlank()))
                    if (nextUrl.isNotBlank()) {
                        currentOnLegalWebView(
                            params["title"]?.toString().orEmpty(),
                            nextUrl,
                            params["source"]?.toString()?.takeIf { it.isNotBlank() } ?: "legal_webview",
                            params["activityId"]?.toString()
                        )
                    }
                }

                "close" -> currentOnBack()

                "pickImage" -> {
                    pendingImageCallbackId.value = message.callbackId
                    imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }

                "saveImage" -> saveImageAndReply(
                    context,
                    H5ImageDownloadRequest(
                        url = params["url"]?.toString().orEmpty(),
                        fileName = params["fileName"]?.toString()?.takeIf { it.isNotBlank() }
                            ?: "moodly_${System.currentTimeMillis()}.jpg",
                        callbackId = message.callbackId
                    ),
                    webViewRef
                )

                else -> webView.replyMoodlyBridge(message.callbackId, 1001, "unsupported_action")
            }
        }
    }

    val webViewFactory = ProfileScreenLambda72(
        onBridgeMessage = onBridgeMessage,
        analyticsPage = if (source == "profile_activity") "activity_webview" else "legal_webview",
        webViewRef = webViewRef,
        source = source,
        activityId = activityId.orEmpty(),
        url = url,
        h5BridgeViewModel = h5BridgeViewModel,
        pendingImageUri = pendingImageUri,
        title = title,
        onClose = { currentOnBack() },
        onOpenPage = { nextTitle, nextUrl, nextSource, nextActivityId ->
            currentOnLegalWebView(nextTitle as String, nextUrl as String, nextSource as String, nextActivityId as String?)
        },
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
    LaunchedEffect(reloadRequests) {
        if (reloadRequests > 0) webViewRef.value?.reload()
    }

    // Leaving the page reports activity_webview_close (with its duration) for profile activities.
    DisposableEffect(Unit) {
        WebViewCloseDisposable(
            startedAt = System.currentTimeMillis(),
            source = source,
            webViewParams = mapOf(
                "source" to source,
                "activity_id" to activityId.orEmpty(),
                "title" to title,
                "url" to url
            )
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppTheme.colors.surface)
            .statusBarsPadding()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AppBackButton(onBack = onBack)
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                style = AppTheme.typography.navigationTitle,
                color = AppTheme.colors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        HorizontalDivider(color = AppTheme.colors.borderSubtle)
        AndroidView(
            factory = { viewContext -> webViewFactory(viewContext).apply { loadUrl(url) } },
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            onRelease = { webView ->
                if (webViewRef.value === webView) webViewRef.value = null
                webView.destroy()
            }
        )
    }
}
