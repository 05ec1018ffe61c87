/*
 * Hosts the task center destination and turns its three callbacks into navigation. Back pops the
 * stack, the invite-code action pushes the invite-code route, and legal links push a web view
 * route. The route extension builds the entry around the controller and invokes it with the
 * current entry.
 */
package com.meldabex.moodly.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.meldabex.moodly.ui.screens.TaskCenterScreen

internal class NavHostTaskCenterEntry(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Legal links pass the screen's title, url and source to createRoute, together with the
        // fixed "task_center_activity" tag.
        TaskCenterScreen(
            onNavigateBack = { navController.popBackStack() },
            onNavigateToTaskInviteCode = {
                navController.navigate(Screen.TaskInviteCode.route)
            },
            onNavigateToLegalWebView = { title, url, source ->
                navController.navigate(
                    Screen.LegalWebView.createRoute(title, url, "task_center_activity", source)
                )
            }
        )
    }
}

@Composable
internal fun AnimatedContentScope.TaskCenterRoute(navController: NavHostController) =
    NavHostTaskCenterEntry(navController)(this, currentEntry())
