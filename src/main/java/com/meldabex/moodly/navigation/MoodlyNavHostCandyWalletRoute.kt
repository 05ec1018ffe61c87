/*
 * Renders the candy wallet when the candy entry feature flag is on, and otherwise hands this
 * route's source to a redirect call instead of showing a screen. The flag is collected as Compose
 * state, so a change to it recomposes this route and switches branch.
 */
package com.meldabex.moodly.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.meldabex.moodly.config.AppFeatureFlags
import com.meldabex.moodly.ui.screens.CandyWalletScreen

internal class MoodlyNavHostCandyWalletRoute(
    private val navController: NavHostController
) {
    @Composable
    fun Content(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // The source argument is URL-decoded, and when it is absent the visit counts as coming
        // from "mine".
        val source = entry.arguments?.getString("source")?.let(Uri::decode) ?: "mine"
        val candyEntryEnabled by AppFeatureFlags.candyEntryEnabledState.collectAsState()

        if (candyEntryEnabled) {
            CandyWalletScreen(
                onBack = { navController.popBackStack() },
                onNavigateToTransactionList = {
                    navController.navigate(Screen.TransactionList.route)
                },
                source = source
            )
        } else {
            // Candy entry is switched off, so send the user to the subscription screen instead
            LaunchedEffect(source) {
                // Keyed on source, the redirect runs once when this branch enters composition and
                // again only if source changes, not on every recomposition.
                navController.redirectCandyRouteToSubscription(source, Screen.CandyWallet.route)
            }
        }
    }
}

/**
 * Builds a new route object on each call and passes this scope along with currentEntry() as the
 * back stack entry.
 */
@Composable
internal fun AnimatedContentScope.CandyWalletRoute(navController: NavHostController) =
    MoodlyNavHostCandyWalletRoute(navController).Content(this, currentEntry())
