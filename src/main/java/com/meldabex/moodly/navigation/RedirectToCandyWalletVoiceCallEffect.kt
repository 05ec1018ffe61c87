/*
 * Suspendable effect that redirects to the subscription flow, passing the given source and the
 * voice-call route as the route it came from.
 */
package com.meldabex.moodly.navigation

import androidx.navigation.NavHostController

internal class RedirectToCandyWalletVoiceCallEffect(
    private val navController: NavHostController,
    private val source: String
) {
    suspend operator fun invoke() {
        navController.redirectCandyRouteToSubscription(
            source = source,
            sourceRoute = Screen.CandyWalletVoiceCall.route
        )
    }
}
