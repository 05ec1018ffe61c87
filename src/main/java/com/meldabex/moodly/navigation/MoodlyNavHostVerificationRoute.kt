/*
 * Builds the verification screen used by both the input route and the ready route, and connects
 * each of its outcomes to a navigation call. The caller may pass an AuthViewModel; if not, the one
 * scoped to the Login back-stack entry is used, which lets verification share the login flow's
 * state. Going to Home and the forced real-name form both pop Login inclusively, which removes the
 * auth screens from the back stack.
 */
package com.meldabex.moodly.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.meldabex.moodly.ui.auth.AuthViewModel
import com.meldabex.moodly.ui.screens.VerificationScreen

internal class MoodlyNavHostVerificationRoute(
    private val sharedAuthViewModel: AuthViewModel?,
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Without a shared view model, reuse the one scoped to the Login entry
        val verificationAuthViewModel = sharedAuthViewModel ?: run {
            // Keyed on entry, so the lookup runs once per verification entry. getBackStackEntry
            // throws IllegalArgumentException if Login is not on the back stack.
            val loginEntry = remember(entry) {
                navController.getBackStackEntry(Screen.Login.route)
            }
            // Scoping to loginEntry returns the same instance that any other hiltViewModel call on
            // that entry receives.
            hiltViewModel<AuthViewModel>(loginEntry)
        }

        // Popping to Login with inclusive false leaves Login on screen. The trailing Unit discards
        // the Boolean result.
        VerificationScreen(
            onBackToLogin = remember(navController) {
                { navController.popBackStack(Screen.Login.route, false); Unit }
            },
            onVerificationReady = remember(navController) {
                { navController.navigate(Screen.VerificationReady.route) }
            },
            onHome = remember(navController) {
                {
                    // Inclusive popUpTo removes Login and everything above it, so Back from Home
                    // does not return to verification.
                    navController.navigate(Screen.Home.route) {
                        popUpTo(Screen.Login.route) { inclusive = true }
                    }
                }
            },
            // Forced real-name auth opens the form instead of Home, with no way back into auth.
            onRealNameAuthRequired = remember(navController) {
                {
                    navController.navigate(Screen.RealNameAuthForm.createRoute(forced = true)) {
                        popUpTo(Screen.Login.route) { inclusive = true }
                    }
                }
            },
            authViewModel = verificationAuthViewModel
        )
    }
}

/** verification_input and verification_ready show the same screen; its step follows the AuthViewModel. */
@Composable
internal fun AnimatedContentScope.VerificationInputRoute(authViewModel: AuthViewModel?, navController: NavHostController) {
    with(MoodlyNavHostVerificationRoute(authViewModel, navController)) { Content(currentEntry()) }
}

@Composable
internal fun AnimatedContentScope.VerificationReadyRoute(authViewModel: AuthViewModel?, navController: NavHostController) {
    with(MoodlyNavHostVerificationRoute(authViewModel, navController)) { Content(currentEntry()) }
}
