/*
 * Renders the coin balance screen and wires its two actions to the NavHostController: back pops
 * the stack, and subscribe pushes the subscription route tagged "coin_balance". CoinBalanceRoute
 * builds a destination object on each call and invokes it with the scope and current entry.
 */
package com.meldabex.moodly.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.meldabex.moodly.ui.screens.CoinBalanceScreen

class CoinBalanceDestination(
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // The lambda is keyed on navController, so it keeps the same instance across
        // recompositions and CoinBalanceScreen does not get a fresh callback each time.
        val onBack = remember<() -> Unit>(navController) {
            { navController.popBackStack() }
        }
        // SubscriptionDestination reads "coin_balance" back as source.
        val onSubscribe = remember(navController) {
            { navController.navigate(Screen.Subscription.createRoute("coin_balance")) }
        }

        CoinBalanceScreen(
            onBack = onBack,
            onSubscribe = onSubscribe
        )
    }
}

@Composable
internal fun AnimatedContentScope.CoinBalanceRoute(navController: NavHostController) =
    CoinBalanceDestination(navController)(this, currentEntry())
