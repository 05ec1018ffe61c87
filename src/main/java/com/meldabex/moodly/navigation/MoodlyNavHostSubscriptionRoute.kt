/*
 * Shows the subscription screen as an ordinary back stack destination. Back pops the stack, and
 * each agreement link pushes a legal web view built from a title and a URL. The optional
 * initialTier and source arguments are URL-decoded before they reach the screen.
 */
package com.meldabex.moodly.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.meldabex.moodly.ui.auth.AuthViewModel
import com.meldabex.moodly.ui.screens.AUTO_RENEW_AGREEMENT_URL
import com.meldabex.moodly.ui.screens.SubscriptionScreen
import com.meldabex.moodly.ui.screens.USER_AGREEMENT_URL

/**
 * Holds the controller and an optional shared AuthViewModel. When that view model is null, Content
 * falls back to hiltViewModel().
 */
internal class MoodlyNavHostSubscriptionRoute(
    private val navController: NavHostController,
    private val sharedAuthViewModel: AuthViewModel?
) {
    @Composable
    fun Content(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // initialPlanId stays null when initialTier is missing, while a missing source defaults to
        // "mine", as in the candy wallet route.
        SubscriptionScreen(
            onBack = { navController.popBackStack() },
            onUserAgreementClick = {
                navController.navigate(
                    Screen.LegalWebView.createRoute("会员协议", USER_AGREEMENT_URL)
                )
            },
            onAutoRenewAgreementClick = {
                navController.navigate(
                    Screen.LegalWebView.createRoute("自动续费服务协议", AUTO_RENEW_AGREEMENT_URL)
                )
            },
            initialPlanId = entry.arguments?.getString("initialTier")?.let(Uri::decode),
            source = entry.arguments?.getString("source")?.let(Uri::decode) ?: "mine",
            viewModel = sharedAuthViewModel ?: hiltViewModel()
        )
    }
}

/**
 * Builds a new route object with the optional shared view model and renders it for currentEntry().
 */
@Composable
internal fun AnimatedContentScope.SubscriptionTierRoute(navController: NavHostController, authViewModel: AuthViewModel?) =
    MoodlyNavHostSubscriptionRoute(navController, authViewModel).Content(this, currentEntry())
