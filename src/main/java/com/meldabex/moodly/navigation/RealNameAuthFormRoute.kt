/*
 * Shows the real-name form and moves to the status page once verification succeeds. forced is read
 * from the route's query and is false when the entry has no arguments.
 */
package com.meldabex.moodly.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import com.meldabex.moodly.ui.auth.AuthViewModel
import com.meldabex.moodly.ui.screens.RealNameAuthFormScreen

@Composable
internal fun AnimatedContentScope.RealNameAuthFormRoute(authViewModel: AuthViewModel?, navController: NavHostController) {
    RealNameAuthFormScreen(
        forced = currentEntry().arguments?.getBoolean("forced") ?: false,
        onBack = { navController.popBackStack() },
        onVerified = {
            // The form is dropped, so Back from the status screen does not reopen it.
            navController.navigate(Screen.RealNameAuthStatus.route) {
                popUpTo(Screen.RealNameAuthForm.route) { inclusive = true }
                // A status page already on top is reused instead of being stacked a second time.
                launchSingleTop = true
            }
        },
        viewModel = authViewModel ?: hiltViewModel()
    )
}
