/*
 * Shows the subscription screen tagged with source "post_create", where leaving never simply pops
 * the stack. The system back gesture and the screen's own back action both call one helper. It
 * navigates forward to a chat or to the role list and removes this destination. The auth view
 * model comes from the caller when one is given, and from Hilt otherwise.
 */
package com.meldabex.moodly.navigation

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.meldabex.moodly.ui.auth.AuthViewModel
import com.meldabex.moodly.ui.screens.AUTO_RENEW_AGREEMENT_URL
import com.meldabex.moodly.ui.screens.SubscriptionScreen
import com.meldabex.moodly.ui.screens.USER_AGREEMENT_URL

internal class MoodlyNavHostPostCreateSubscriptionRoute(
    private val navController: NavHostController,
    private val sharedAuthViewModel: AuthViewModel?
) {
    @Composable
    fun Content(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // An absent chatId becomes an empty string, which the helper treats like a blank one.
        val chatId = entry.arguments?.getString("chatId")?.let(Uri::decode).orEmpty()
        // Leaves the subscription screen for the new chat, or the role list when no chat id was passed
        fun navigateBackSafely() {
            // For example, chatId "42" leads to ChatDetail's route for 42, while "" or "  " falls
            // back to the Roles route.
            val target = chatId.takeIf(String::isNotBlank)?.let(Screen.ChatDetail::createRoute) ?: Screen.Roles.route
            navController.navigate(target) {
                // Popping up to and including this destination takes the subscription screen off
                // the stack, so going back from the target does not return here.
                popUpTo(Screen.PostCreateSubscription.route) { inclusive = true }
                // launchSingleTop stops a second copy of the target from being stacked when it is
                // already on top.
                launchSingleTop = true
            }
        }

        // Intercepts system back so that it takes the same path as the screen's back button
        // instead of a plain pop.
        BackHandler(onBack = ::navigateBackSafely)
        SubscriptionScreen(
            onBack = ::navigateBackSafely,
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
            source = "post_create",
            viewModel = sharedAuthViewModel ?: hiltViewModel()
        )
    }
}

/**
 * Builds a new route object with the optional shared view model and renders it for currentEntry().
 */
@Composable
internal fun AnimatedContentScope.PostCreateSubscriptionRoute(navController: NavHostController, authViewModel: AuthViewModel?) =
    MoodlyNavHostPostCreateSubscriptionRoute(navController, authViewModel).Content(this, currentEntry())
