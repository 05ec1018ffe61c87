/*
 * Supplies the single presentation that BrandConfig.presentation returns; it does not depend on
 * the resolved brand.
 */
package com.meldabex.moodly.config

object BrandPresentationProvider {
    val presentation: BrandPresentation = BrandPresentation(
        homeLayoutKey = "lovee_companion_home",
        onboardingFlowKey = "lovee_empathy_onboarding",
        roleCatalogKey = "lovee_relationship_roles",
        voiceAndTone = "warm, intimate, reassuring",
        primaryArgb = 0xFF7657F6,
        accentArgb = 0xFFFF6172,
        launchBackgroundArgb = 0xFFF4F0FF,
    )
}
