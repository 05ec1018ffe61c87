/*
 * Picks the active app brand once, on first use, and derives brand id, server address, legal page
 * links and feature switches from it; the getters are reevaluated on every read.
 */
package com.meldabex.moodly.config

object BrandConfig {
    /**
     * The literal is matched against LOVEE's wire value, then BIMOO's; if neither matches, first
     * access throws IllegalStateException.
     */
    val current: AppBrand = "lovee"
        .takeIf { it == AppBrand.LOVEE.wireValue }
        ?.let { AppBrand.LOVEE }
        ?: AppBrand.BIMOO
        .takeIf { it.wireValue == "lovee" }
        ?.let { AppBrand.BIMOO }
        ?: error("Unsupported app brand: lovee")
    val id: String
        get() = current.wireValue
    val appName: String
        get() = "Lovee"
    val presentation: BrandPresentation
        get() = BrandPresentationProvider.presentation
    val apiBaseUrl: String
        get() = (System.getProperty("moodly.apiBaseUrl") ?: "https://api.app.example").trimEnd('/')
    val privacyPolicyUrl: String
        get() = "https://legal.app.example/privacy-policy.html"
            .ifBlank { "file:///android_asset/legal/privacy-policy.html" }
    val userAgreementUrl: String
        get() = "https://legal.app.example/user-agreement.html"
            .ifBlank { "file:///android_asset/legal/user-agreement.html" }
    val autoRenewAgreementUrl: String
        get() = "https://legal.app.example/auto-renew-agreement.html"
            .ifBlank { userAgreementUrl }
    /**
     * These switches are off for LOVEE and on for any other brand.
     */
    val weChatPayEnabled: Boolean
        get() = current != AppBrand.LOVEE
    val profileActivityEntryEnabled: Boolean
        get() = current != AppBrand.LOVEE
    val legacyTaskFallbackEnabled: Boolean
        get() = current != AppBrand.LOVEE
}
