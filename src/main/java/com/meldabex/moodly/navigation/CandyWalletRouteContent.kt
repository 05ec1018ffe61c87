/*
 * Shows the candy wallet's voice-card destination, and feature flags decide what happens. If candy
 * entry is off, it redirects to the subscription flow. If voice is on, it shows the wallet screen
 * on its voice-card tab. Otherwise it pops back. The source argument is decoded once, so the
 * redirect and the screen both see the same value.
 */
package com.meldabex.moodly.navigation

import android.net.Uri

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.meldabex.moodly.config.AppFeatureFlags
import com.meldabex.moodly.ui.screens.CandyWalletScreen
import com.meldabex.moodly.ui.screens.CandyWalletTab

internal class CandyWalletRouteContent(
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // If the bundle or the argument is missing, the source is "voice_library". A value that is
        // present is URI-decoded, so "a%20b" becomes "a b".
        val source = entry.arguments?.getString("source")?.let { encodedSource ->
            Uri.decode(encodedSource)
        } ?: "voice_library"

        // Because the flag is collected as state, changing it while this entry is shown recomposes
        // the entry and switches to another branch.
        val candyEntryEnabled by AppFeatureFlags.candyEntryEnabledState.collectAsState()
        if (!candyEntryEnabled) {
            // Candy entry is off: send the user to the subscription flow instead
            LaunchedEffect(source) {
                navController.redirectCandyRouteToSubscription(
                    source = source,
                    sourceRoute = Screen.CandyWalletVoiceCard.route
                )
            }
        } else if (AppFeatureFlags.voiceFeatureEnabled) {
            // The remember call keyed on navController keeps the same lambda across
            // recompositions. The trailing Unit drops popBackStack's Boolean.
            val onBack = remember(navController) { { navController.popBackStack(); Unit } }
            val onTransactionList = remember(navController) {
                { navController.navigate(Screen.TransactionList.route); Unit }
            }
            CandyWalletScreen(
                onBack = onBack,
                initialTab = CandyWalletTab.VoiceCard,
                source = source,
                onNavigateToTransactionList = onTransactionList
            )
        } else {
            // Keying on Unit runs the pop once when this branch is entered, not on every
            // recomposition.
            LaunchedEffect(Unit) {
                navController.popBackStack()
            }
        }
    }
}

@Composable
internal fun AnimatedContentScope.CandyWalletVoiceCardRoute(navController: NavHostController) =
    with(CandyWalletRouteContent(navController)) { Content(currentEntry()) }
