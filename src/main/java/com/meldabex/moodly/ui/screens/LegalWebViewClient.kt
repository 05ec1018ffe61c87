/*
 * Injects the bridge script after each page load and reports main-frame load failures to
 * analytics, tagging each report with the page, source and activity given at construction.
 * Network-level errors are reported with kind "webview" and the numeric error code. HTTP errors
 * are reported with kind "http", a code such as "http_404", and the raw status.
 */
package com.meldabex.moodly.ui.screens

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

internal class LegalWebViewClient(
    private val analyticsPage: String,
    private val source: String,
    private val activityId: String,
    private val fallbackUrl: String,
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // This runs on every finished load, including reloads, so each new document gets the
        // bridge installed again.
        view?.evaluateJavascript(MoodlyJSBridgeScript, null)
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        super.onReceivedError(view, request, error)
        // Subresource failures are ignored. A null request is still reported, with fallbackUrl
        // used as the URL.
        if (request?.isForMainFrame == false) return
        reportLegalWebViewLoadFail(
            analyticsPage,
            source,
            activityId,
            request?.url?.toString() ?: fallbackUrl,
            "webview",
            error?.errorCode?.toString() ?: "unknown",
            null,
        )
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?,
    ) {
        super.onReceivedHttpError(view, request, errorResponse)
        if (request?.isForMainFrame == false) return
        reportLegalWebViewLoadFail(
            analyticsPage,
            source,
            activityId,
            request?.url?.toString() ?: fallbackUrl,
            "http",
            errorResponse?.let { "http_${it.statusCode}" } ?: "http_error",
            errorResponse?.statusCode,
        )
    }
}
