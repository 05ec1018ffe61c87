/*
 * Shows the subscription screen with back navigation, two agreement links opened as LegalWebView
 * pages, and a source tag that says where the user came from. The source is read from the entry's
 * arguments and percent-decoded. The AuthViewModel comes from the caller when one is supplied, and
 * from Hilt otherwise.
 */
package com.meldabex.moodly.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.meldabex.moodly.ui.auth.AuthViewModel
import com.meldabex.moodly.ui.screens.AUTO_RENEW_AGREEMENT_URL
import com.meldabex.moodly.ui.screens.SubscriptionScreen
import com.meldabex.moodly.ui.screens.USER_AGREEMENT_URL

class SubscriptionDestination(
    private val navController: NavHostController,
    private val sharedAuthViewModel: AuthViewModel?
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val onBack = remember<() -> Unit>(navController) {
            { navController.popBackStack() }
        }
        // Both agreement links reuse the LegalWebView destination, so their pages get the same
        // argument decoding and back behaviour as any other legal page.
        val onUserAgreement = remember(navController) {
            {
                navController.navigate(
                    Screen.LegalWebView.createRoute("会员协议", USER_AGREEMENT_URL)
                )
            }
        }
        val onAutoRenew = remember(navController) {
            {
                navController.navigate(
                    Screen.LegalWebView.createRoute(
                        "自动续费服务协议",
                        AUTO_RENEW_AGREEMENT_URL
                    )
                )
            }
        }
        // Defaults to "mine" when the argument is absent. When the user opens this screen from the
        // coin balance screen, it arrives as "coin_balance".
        val source = backStackEntry.arguments
            ?.getString("source")
            ?.let { Uri.decode(it) }
            ?: "mine"

        SubscriptionScreen(
            onBack = onBack,
            onUserAgreementClick = onUserAgreement,
            onAutoRenewAgreementClick = onAutoRenew,
            source = source,
            viewModel = sharedAuthViewModel ?: hiltViewModel<AuthViewModel>()
        )
    }
}

@Composable
internal fun AnimatedContentScope.SubscriptionRoute(navController: NavHostController, authViewModel: AuthViewModel?) =
    SubscriptionDestination(navController, authViewModel)(this, currentEntry())
