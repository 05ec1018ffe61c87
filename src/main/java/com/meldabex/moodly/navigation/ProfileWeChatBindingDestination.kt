/*
 * Hosts the WeChat binding screen as a navigation destination whose only action, going back, pops
 * the current back-stack entry. The route extension builds a new destination on each composition
 * and passes it the surrounding animated scope and the current entry.
 */
package com.meldabex.moodly.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.meldabex.moodly.ui.screens.ProfileWeChatBindingScreen

internal class ProfileWeChatBindingDestination(
    private val navController: NavHostController
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ProfileWeChatBindingScreen(
            onBack = { navController.popBackStack() }
        )
    }
}

@Composable
internal fun AnimatedContentScope.ProfileWeChatBindingRoute(navController: NavHostController) {
    ProfileWeChatBindingDestination(navController).Content(this, currentEntry())
}
