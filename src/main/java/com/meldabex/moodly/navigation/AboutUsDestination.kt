/*
 * Wraps the about-us screen in a navigation destination that turns its callbacks into back-stack
 * actions. Going back pops the current entry. Each of the two legal links pushes the in-app legal
 * web view with its own fixed title and URL constant. AboutUsRoute builds the destination each
 * time it composes.
 */
package com.meldabex.moodly.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.meldabex.moodly.ui.screens.AboutUsScreen
import com.meldabex.moodly.ui.screens.PRIVACY_POLICY_URL
import com.meldabex.moodly.ui.screens.USER_AGREEMENT_URL

internal class AboutUsDestination(
    private val navController: NavHostController
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        AboutUsScreen(
            onBack = { navController.popBackStack() },
            onOpenPrivacy = {
                navController.navigate(
                    Screen.LegalWebView.createRoute(title = "隐私政策", url = PRIVACY_POLICY_URL)
                )
            },
            onOpenUserAgreement = {
                navController.navigate(
                    Screen.LegalWebView.createRoute(title = "用户协议", url = USER_AGREEMENT_URL)
                )
            },
        )
    }
}

/**
 * Can only be called inside an AnimatedContentScope, because it passes that scope and the entry
 * from currentEntry() on to Content.
 */
@Composable
internal fun AnimatedContentScope.AboutUsRoute(navController: NavHostController) {
    AboutUsDestination(navController).Content(this, currentEntry())
}
