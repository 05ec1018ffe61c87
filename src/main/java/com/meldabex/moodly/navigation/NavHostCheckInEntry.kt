/*
 * Shows the check-in screen only when payments are enabled and the candy entry flag is on;
 * otherwise the destination pops itself off the back stack. Its subscribe action goes through
 * navigateToCandyWalletOrSubscription with "check_in" as the source tag.
 */
package com.meldabex.moodly.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.meldabex.moodly.config.AppFeatureFlags
import com.meldabex.moodly.ui.screens.CheckInScreen

internal class NavHostCheckInEntry(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val candyEntryEnabled by AppFeatureFlags.candyEntryEnabledState.collectAsState()
        // Unlike the candy flag, paymentEnabled is not collected here, so only a candy flag change
        // triggers recomposition of this check. The return skips drawing the screen.
        if (!AppFeatureFlags.paymentEnabled || !candyEntryEnabled) {
            // Keyed on Unit, so the pop launches once while this branch stays composed rather than
            // on every recomposition.
            LaunchedEffect(Unit) {
                navController.popBackStack()
            }
            return
        }
        CheckInScreen(
            onNavigateBack = { navController.popBackStack() },
            onSubscribeClick = {
                navController.navigateToCandyWalletOrSubscription("check_in")
            }
        )
    }
}

@Composable
internal fun AnimatedContentScope.CheckInRoute(navController: NavHostController) =
    NavHostCheckInEntry(navController)(this, currentEntry())
