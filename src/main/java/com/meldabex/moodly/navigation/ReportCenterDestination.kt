/*
 * Presents the report center as a navigation destination whose back callback pops the current
 * entry. ReportCenterRoute builds the destination inside an animated scope and passes it that
 * scope and the current back-stack entry.
 */
package com.meldabex.moodly.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.meldabex.moodly.ui.screens.ReportCenterScreen

internal class ReportCenterDestination(
    private val navController: NavHostController
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ReportCenterScreen(onBack = { navController.popBackStack() })
    }
}

@Composable
internal fun AnimatedContentScope.ReportCenterRoute(navController: NavHostController) {
    ReportCenterDestination(navController).Content(this, currentEntry())
}
