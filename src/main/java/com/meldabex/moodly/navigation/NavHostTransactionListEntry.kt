/*
 * Hosts the transaction list destination, whose only navigation is popping back. The route
 * extension wraps the nav controller in an entry and invokes it with the animated scope and
 * currentEntry().
 */
package com.meldabex.moodly.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.meldabex.moodly.ui.screens.TransactionListScreen

internal class NavHostTransactionListEntry(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        TransactionListScreen(
            onNavigateBack = { navController.popBackStack() }
        )
    }
}

/**
 * The entry holds nothing but the controller, so building a new one on each call keeps no state
 * between compositions.
 */
@Composable
internal fun AnimatedContentScope.TransactionListRoute(navController: NavHostController) =
    NavHostTransactionListEntry(navController)(this, currentEntry())
