/*
 * Links a WebView page to native code. The injected script's MoodlyBridge.call posts a JSON
 * request to the object exposed under the channel name, and MoodlyJSBridgeInterface hands that
 * text to its handler. replyMoodlyBridge answers through MoodlyBridge.receive with the same
 * callbackId. A separate helper reports failed legal page loads to analytics.
 */
package com.meldabex.moodly.ui.screens

import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.google.gson.GsonBuilder
import com.meldabex.moodly.integration.analytics.GlobalAnalytics

/**
 * The script interpolates this name as the global it posts to, so the native object must be
 * exposed under this same constant.
 */
internal const val MoodlyJSBridgeChannel = "MoodlyNative"

/**
 * Injected after every load: `MoodlyBridge.call(action, params, callback)` posts the JSON text
 * {action, callbackId, params} to the channel; native code answers through `MoodlyBridge.receive`.
 */
internal val MoodlyJSBridgeScript = """
(function () {
  if (window.MoodlyBridge) return;
  var callbacks = {}, seq = 0;
  window.MoodlyBridge = {
    call: function (action, params, callback) {
      var callbackId = 'cb_' + (++seq);
      if (callback) callbacks[callbackId] = callback;
      $MoodlyJSBridgeChannel.postMessage(JSON.stringify({action: action, callbackId: callbackId, params: params || {}}));
    },
    receive: function (result) {
      var callback = callbacks[result.callbackId];
      delete callbacks[result.callbackId];
      if (callback) callback(result);
    }
  };
})();
"""

internal class MoodlyJSBridgeInterface(private val onMessage: (String) -> Unit) {
    @JavascriptInterface
    fun postMessage(message: String) = onMessage(message)
}

/**
 * serializeNulls keeps message and data in the JSON as null instead of dropping them, so the page
 * always gets all four keys.
 */
private val bridgeGson = GsonBuilder().serializeNulls().create()

/** Answers the page's call: it receives {callbackId, code (0 = success), message, data}. */
internal fun WebView.replyMoodlyBridge(
    callbackId: String,
    code: Int = 0,
    message: String? = null,
    data: Map<String, Any?>? = null,
) {
    val result = mapOf(
        "callbackId" to callbackId,
        "code" to code,
        "message" to message,
        "data" to data?.mapValues { (_, value) -> if (value is Uri) value.toString() else value },
    )
    // Example: replyMoodlyBridge("cb_3") evaluates
    // MoodlyBridge.receive({"callbackId":"cb_3","code":0,"message":null,"data":null}). The window
    // guard makes this a no-op on a page without the script, and the JavaScript result is
    // discarded.
    evaluateJavascript("window.MoodlyBridge && MoodlyBridge.receive(${bridgeGson.toJson(result)});", null)
}

internal fun reportLegalWebViewLoadFail(
    analyticsPage: String, source: String, activityId: String, url: String, kind: String, reason: String, httpStatus: Int?,
) {
    GlobalAnalytics.trackEvent(
        "legal_webview_load_fail",
        mapOf(
            "page" to analyticsPage, "source" to source, "activity_id" to activityId, "url" to url,
            "kind" to kind, "reason" to reason, "http_status" to httpStatus,
        )
    )
}
