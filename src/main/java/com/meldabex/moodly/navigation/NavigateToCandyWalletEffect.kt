/*
 * Suspendable effect that opens the candy wallet with the given source. It removes the voice-call
 * entry from the back stack, and launchSingleTop avoids stacking a duplicate wallet.
 */
package com.meldabex.moodly.navigation

import androidx.navigation.NavHostController

internal class NavigateToCandyWalletEffect(
    private val navController: NavHostController,
    private val source: String
) {
    suspend operator fun invoke() {
        navController.navigate(Screen.CandyWallet.createRoute(source)) {
            popUpTo(Screen.CandyWalletVoiceCall.route) { inclusive = true }
            launchSingleTop = true
        }
    }
}
