/*
 * Renders the candy wallet destination on its voice call tab, or, depending on two feature flags,
 * runs a one-off navigation effect instead of drawing a screen. The route extension wraps the nav
 * controller in an entry and invokes it with the animated scope and currentEntry(). The entry then
 * reads the source argument and collects both flag states, so a flag change recomposes it and can
 * switch branch.
 */
package com.meldabex.moodly.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.meldabex.moodly.config.AppFeatureFlags
import com.meldabex.moodly.ui.screens.CandyWalletScreen
import com.meldabex.moodly.ui.screens.CandyWalletTab

internal class NavHostCandyWalletEntry(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // The source argument is URL-decoded when present. When the argument or the arguments
        // bundle is missing, it falls back to "chat_quick_candy", so the screen and both effects
        // always get a non-null source.
        val source = backStackEntry.arguments?.getString("source")
            ?.let(Uri::decode)
            ?: "chat_quick_candy"

        val candyEntryEnabled by AppFeatureFlags.candyEntryEnabledState.collectAsState()
        val voiceCallEntryEnabled by AppFeatureFlags.voiceCallEntryEnabledState.collectAsState()
        // The candy flag is checked first, so with both flags off the redirect effect runs and the
        // voice-call check is never reached.
        when {
            !candyEntryEnabled -> {
                // Keyed on source, so the redirect launches once while this branch stays composed,
                // and again only if source changes.
                LaunchedEffect(source) {
                    RedirectToCandyWalletVoiceCallEffect(navController, source)()
                }
            }

            !voiceCallEntryEnabled -> {
                LaunchedEffect(source) {
                    NavigateToCandyWalletEffect(navController, source)()
                }
            }

            else -> {
                CandyWalletScreen(
                    onBack = { navController.popBackStack() },
                    onNavigateToTransactionList = {
                        navController.navigate(Screen.TransactionList.route)
                    },
                    initialTab = CandyWalletTab.VoiceCall,
                    source = source
                )
            }
        }
    }
}

@Composable
internal fun AnimatedContentScope.CandyWalletVoiceCallRoute(navController: NavHostController) =
    NavHostCandyWalletEntry(navController)(this, currentEntry())
