/*
 * Bundles a brand's screen-layout keys, tone text and ARGB colors stored as Long values.
 */
package com.meldabex.moodly.config

data class BrandPresentation(
    val homeLayoutKey: String,
    val onboardingFlowKey: String,
    val roleCatalogKey: String,
    val voiceAndTone: String,
    val primaryArgb: Long,
    val accentArgb: Long,
    val launchBackgroundArgb: Long,
)
