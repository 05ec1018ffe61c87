/*
 * Derives every server URL from BrandConfig.apiBaseUrl on each read, so no URL is cached here and
 * each follows any change to the base.
 */
package com.meldabex.moodly.config

object AppEnvironment {
    val apiBaseUrl: String
        get() = BrandConfig.apiBaseUrl

    val apiBaseUrlWithTrailingSlash: String
        get() = "$apiBaseUrl/"

    /**
     * Only the first matching scheme is swapped, so a base without an http or https prefix passes
     * through unchanged.
     */
    val webSocketBaseUrl: String
        get() = apiBaseUrl
            .replaceFirst("https://", "wss://")
            .replaceFirst("http://", "ws://")

    val turnstileChallengeUrl: String
        get() = "$apiBaseUrl/v1/auth/slide-captcha/page"

    // Turns protocol-relative and relative paths into absolute URLs against the API base.
    fun resolveRemoteUrl(rawValue: String?): String? {
        val value = rawValue?.trim().orEmpty()
        if (value.isBlank()) return null
        if (value.startsWith("http://") || value.startsWith("https://")) return value
        if (value.startsWith("//")) return "https:$value"
        return if (value.startsWith("/")) {
            "$apiBaseUrl$value"
        } else {
            "$apiBaseUrl/$value"
        }
    }
}
