/*
 * Hosts the login screen and maps its outcomes onto navigation. A successful login replaces the
 * login entry with Home, the two legal links open LegalWebView pages with fixed titles, and phone
 * login pushes the verification-input route. The AuthViewModel is the one the caller passes in or,
 * when that is null, one obtained through Hilt.
 */
package com.meldabex.moodly.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.meldabex.moodly.ui.auth.AuthViewModel
import com.meldabex.moodly.ui.screens.LoginScreen
import com.meldabex.moodly.ui.screens.PRIVACY_POLICY_URL
import com.meldabex.moodly.ui.screens.USER_AGREEMENT_URL

class LoginDestination(
    private val navController: NavHostController,
    private val sharedAuthViewModel: AuthViewModel?
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Go home and drop the login screen from the back stack
        val onLoginSuccess = remember(navController) {
            {
                navController.navigate(Screen.Home.route) {
                    popUpTo(Screen.Login.route) { inclusive = true }
                }
            }
        }
        // Only a title and URL are given here; the source and activity id are whatever createRoute
        // supplies for its remaining parameters.
        val onUserAgreement = remember(navController) {
            {
                navController.navigate(
                    Screen.LegalWebView.createRoute("用户协议", USER_AGREEMENT_URL)
                )
            }
        }
        val onPrivacyPolicy = remember(navController) {
            {
                navController.navigate(
                    Screen.LegalWebView.createRoute("隐私协议", PRIVACY_POLICY_URL)
                )
            }
        }
        LoginScreen(
            onLoginSuccess = onLoginSuccess,
            onUserAgreement = onUserAgreement,
            onPrivacyPolicy = onPrivacyPolicy,
            authViewModel = sharedAuthViewModel ?: hiltViewModel<AuthViewModel>(),
            onPhoneLogin = { navController.navigate(Screen.VerificationInput.route) }
        )
    }
}

@Composable
internal fun AnimatedContentScope.LoginRoute(navController: NavHostController, authViewModel: AuthViewModel?) {
    LoginDestination(navController, authViewModel)(this, currentEntry())
}
