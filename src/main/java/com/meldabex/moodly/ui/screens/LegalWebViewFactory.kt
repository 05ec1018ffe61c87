package com.meldabex.moodly.ui.screens

import android.content.Context
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Builds the WebView used by the legal/H5 page. */
internal class LegalWebViewFactory(
    val onBridgeMessage: (Any?, Any?) -> Unit,
    val analyticsPage: String,
    val webViewRef: MutableState<WebView?>,
    val source: String,
    val activityId: String,
    val url: String,
    val h5BridgeViewModel: H5BridgeViewModel,
    val pendingImageUri: MutableState<Uri?>,
    val title: String,
    val onClose: () -> Unit,
    val onOpenPage: (Any?, Any?, Any?, Any?) -> Unit,
    val imagePicker: ManagedActivityResultLauncher<*, *>,
    val pendingImageCallbackId: MutableState<String?>,
    val permissionLauncher: ManagedActivityResultLauncher<*, *>,
    val scope: CoroutineScope,
    val pendingPermissionCallbackId: MutableState<String?>,
    val fileChooser: ManagedActivityResultLauncher<String, List<@JvmSuppressWildcards Uri>>,
    val pendingFileChooserCallback: MutableState<ValueCallback<Array<Uri>>?>,
    val channel: String,
) : Function1<Context, WebView> {
    /**
     * Each call builds a fresh WebView and overwrites webViewRef, so the latest instance is the
     * one that bridge replies such as replyImageSave go through.
     */
    override fun invoke(context: Context): WebView {
        return WebView(context).apply {
            // JavaScript must be on for both the injected bridge script and the JS interface to
            // work. DOM storage lets the page keep localStorage state.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = LegalWebViewClient(analyticsPage, source, activityId, this@LegalWebViewFactory.url)
            // The chooser client and the file-chooser launcher share pendingFileChooserCallback,
            // which carries the WebView's callback across to the picker's result.
            webChromeClient = LegalWebChromeClient(fileChooser, pendingFileChooserCallback)
            // The page's bridge messages arrive under channel and are handed to onBridgeMessage.
            addJavascriptInterface(MoodlyJSBridgeInterface { onBridgeMessage(this, it) }, channel)
            // The view is published only after its clients and interface are attached, so anyone
            // reading webViewRef sees a fully configured view.
            webViewRef.value = this
        }
    }
}
