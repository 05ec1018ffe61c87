/*
 * Routes the app onward from the splash screen. When the splash finishes, it goes to Home if the
 * user is logged in and to Login if not. Legal links open the in-app web view on top of the
 * splash.
 */
package com.meldabex.moodly.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.meldabex.moodly.ui.screens.SplashScreen

internal class SplashDestination(
    private val navController: NavHostController
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onSplashFinished = { isLoggedIn: Boolean ->
            val dest = if (isLoggedIn) Screen.Home.route else Screen.Login.route
            navController.navigate(dest) {
                // Popping Splash inclusively removes it from the stack, so Back from Home or Login
                // can never replay the splash.
                popUpTo(Screen.Splash.route) { inclusive = true }
            }
        }
        // Pushed without popping, so leaving the legal page returns to the splash.
        val onOpenLegal: (String, String) -> Unit = { title, url ->
            navController.navigate(Screen.LegalWebView.createRoute(title, url))
        }
        SplashScreen(
            onFinished = onSplashFinished,
            onOpenLegal = onOpenLegal,
        )
    }
}

@Composable
internal fun AnimatedContentScope.SplashRoute(navController: NavHostController) {
    SplashDestination(navController).Content(this, currentEntry())
}
