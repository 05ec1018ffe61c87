/*
 * Shows the real-name authentication status screen with two actions: going home and starting the
 * authentication form. The destination needs an AuthViewModel. It uses the instance shared by the
 * caller when one is given. Otherwise it gets one from Hilt for the current back-stack entry.
 */
package com.meldabex.moodly.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.meldabex.moodly.ui.auth.AuthViewModel
import com.meldabex.moodly.ui.screens.RealNameAuthStatusScreen

internal class RealNameAuthStatusDestination(
    private val navController: NavHostController,
    private val sharedAuthViewModel: AuthViewModel?,
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onGoHome = {
            navController.navigate(Screen.Home.route) {
                // Popping up to and including the status route removes this page, so Back from
                // Home cannot return to it. launchSingleTop then stops a duplicate Home from being
                // pushed.
                popUpTo(Screen.RealNameAuthStatus.route) { inclusive = true }
                launchSingleTop = true
            }
        }
        // The form is pushed on top without popping, so backing out of it returns to this status
        // page.
        val onStartRealNameAuth = {
            navController.navigate(Screen.RealNameAuthForm.createRoute())
        }
        // A null shared model falls back to hiltViewModel, which creates or reuses an instance
        // owned by the current entry.
        val viewModel =
            sharedAuthViewModel ?: hiltViewModel<AuthViewModel>()
        RealNameAuthStatusScreen(
            onGoHome = onGoHome,
            onStartRealNameAuth = onStartRealNameAuth,
            authViewModel = viewModel,
        )
    }
}

@Composable
internal fun AnimatedContentScope.RealNameAuthStatusRoute(navController: NavHostController, authViewModel: AuthViewModel?) {
    RealNameAuthStatusDestination(navController, authViewModel).Content(this, currentEntry())
}
