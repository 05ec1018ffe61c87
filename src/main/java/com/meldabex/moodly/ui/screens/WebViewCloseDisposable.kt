/*
 * When the owning effect is disposed, this reports how long the WebView was open as a close event,
 * but only for the profile_activity source.
 */
package com.meldabex.moodly.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.meldabex.moodly.integration.analytics.GlobalAnalytics

internal class WebViewCloseDisposable(
    private val startedAt: Long,
    private val source: String,
    private val webViewParams: Map<String, Any?>
) : DisposableEffectResult {
    override fun dispose() {
        // The result is clamped at zero in case the system clock moved backwards after startedAt.
        val durationMs = (System.currentTimeMillis() - startedAt).coerceAtLeast(0L)
        if (source == "profile_activity") {
            GlobalAnalytics.trackEvent(
                "activity_webview_close",
                webViewParams + mapOf(
                    "duration_ms" to durationMs,
                    "exit_type" to "close"
                )
            )
        }
    }
}
