package com.meldabex.moodly.ui.screens

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.google.gson.GsonBuilder
import com.meldabex.moodly.integration.analytics.GlobalAnalytics

/** The name under which the page's bridge messages reach native code (window.MoodlyNative). */
internal const val MoodlyJSBridgeChannel = "MoodlyNative"

/**
 * Page-side part of the bridge, injected after every load. The page calls
 * `window.MoodlyBridge.call(action, params, callback)`; the call is posted to the channel as the
 * JSON text {"action", "callbackId", "params"}. Native code answers through
 * `window.MoodlyBridge.receive({callbackId, code, message, data})`, which runs the kept callback
 * once. A second injection into the same page keeps the existing bridge and its callbacks.
 */
internal val MoodlyJSBridgeScript = """
(function () {
  if (window.MoodlyBridge && window.MoodlyBridge.native === '$MoodlyJSBridgeChannel') return;
  var callbacks = {};
  var seq = 0;
  window.MoodlyBridge = {
    native: '$MoodlyJSBridgeChannel',
    call: function (action, params, callback) {
      seq += 1;
      var callbackId = 'cb_' + Date.now() + '_' + seq;
      if (typeof callback === 'function') callbacks[callbackId] = callback;
      window.$MoodlyJSBridgeChannel.postMessage(JSON.stringify({
        action: action,
        callbackId: callbackId,
        params: params || {}
      }));
      return callbackId;
    },
    receive: function (result) {
      var callback = callbacks[result.callbackId];
      if (!callback) return;
      delete callbacks[result.callbackId];
      callback(result);
    }
  };
  document.dispatchEvent(new Event('MoodlyBridgeReady'));
})();
""".trimIndent()

/** The object registered under [MoodlyJSBridgeChannel]; each posted message goes to [onMessage]. */
internal class MoodlyJSBridgeInterface(private val onMessage: (String) -> Unit) {
    @JavascriptInterface
    fun postMessage(message: String) {
        onMessage(message)
    }
}

private val bridgeGson = GsonBuilder().serializeNulls().create()

/**
 * Answers the page's call [callbackId]: the page receives {callbackId, code, message, data}.
 * code 0 means success. Values that are not JSON types (such as a Uri) are sent as their text.
 */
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
        "data" to data?.let(::toBridgeJsonValue),
    )
    evaluateJavascript(
        "window.MoodlyBridge && window.MoodlyBridge.receive(${bridgeGson.toJson(result)});",
        null
    )
}

private fun toBridgeJsonValue(value: Any?): Any? = when (value) {
    null, is String, is Number, is Boolean -> value
    is Map<*, *> -> value.entries.associate { (key, item) -> key.toString() to toBridgeJsonValue(item) }
    is Iterable<*> -> value.map(::toBridgeJsonValue)
    else -> value.toString()
}

/** Reports a failed main-frame load of the legal/H5 page. */
internal fun reportLegalWebViewLoadFail(
    analyticsPage: String,
    source: String,
    activityId: String,
    url: String,
    kind: String,
    reason: String,
    httpStatus: Int?,
) {
    GlobalAnalytics.trackEvent(
        "legal_webview_load_fail",
        mapOf(
            "page" to analyticsPage,
            "source" to source,
            "activity_id" to activityId,
            "url" to url,
            "kind" to kind,
            "reason" to reason,
            "http_status" to httpStatus,
        )
    )
}
