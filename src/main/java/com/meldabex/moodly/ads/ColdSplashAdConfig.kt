/*
 * Holds whether a cold-start splash ad runs and its placement; from() ignores the strategy and
 * returns the disabled, empty default.
 */
package com.meldabex.moodly.ads

import com.meldabex.moodly.data.model.StartupStrategyResponse

data class ColdSplashAdConfig(
    val enabled: Boolean = false,
    val placementId: String = ""
) {
    companion object {
        fun from(strategy: StartupStrategyResponse?): ColdSplashAdConfig {
            return ColdSplashAdConfig()
        }
    }
}
