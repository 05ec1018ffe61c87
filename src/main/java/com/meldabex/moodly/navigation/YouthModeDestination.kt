/*
 * Hosts the youth-mode screen as a navigation destination whose back callback pops the current
 * entry. YouthModeRoute is an expression-bodied extension that builds the destination and forwards
 * the animated scope and the current back-stack entry to Content.
 */
package com.meldabex.moodly.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.meldabex.moodly.ui.screens.YouthModeScreen

@Composable
internal fun AnimatedContentScope.YouthModeRoute(navController: NavHostController) =
    YouthModeDestination(navController).Content(this, currentEntry())

internal class YouthModeDestination(
    private val navController: NavHostController
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        YouthModeScreen(
            onBack = {
                navController.popBackStack()
            }
        )
    }
}
