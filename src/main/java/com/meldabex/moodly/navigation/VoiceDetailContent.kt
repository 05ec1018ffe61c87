/*
 * Shows voice details for the URL-decoded "voiceId" argument, which falls back to an empty string
 * when absent. If the voice feature flag is off, the screen pops itself off the back stack and
 * draws nothing. Otherwise the callbacks are remembered against the controller and lead back, to
 * role detail, to the voice card wallet or subscription helper, or straight to subscription.
 */
package com.meldabex.moodly.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.meldabex.moodly.config.AppFeatureFlags
import com.meldabex.moodly.ui.screens.VoiceDetailScreen

private class VoiceDetailContent(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val voiceIdEncoded = backStackEntry.arguments?.getString("voiceId")
        val voiceId = voiceIdEncoded?.let { encoded ->
            Uri.decode(encoded)
        } ?: ""
        if (!AppFeatureFlags.voiceFeatureEnabled) {
            // Keying the effect on Unit runs the pop once while this branch stays in composition.
            // Calling popBackStack directly in the body would repeat it on every recomposition.
            LaunchedEffect(Unit) {
                navController.popBackStack()
            }
            // Returning early means the callbacks below are never created and the screen is never
            // composed while the pop is pending.
            return
        }
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        // onClose does the same as onBack: each pops one entry.
        val onClose = remember(navController) { { navController.popBackStack(); Unit } }
        val onRoleClick = remember(navController) {
            { targetRoleId: String ->
                navController.navigate(Screen.RoleDetail.createRoute(targetRoleId))
            }
        }
        val onVoiceCardClick = remember(navController) {
            {
                // Both this callback and onSubscriptionClick pass the same "voice_library" string.
                // Here the extension helper decides the destination, while onSubscriptionClick
                // always builds the subscription route.
                navController.navigateToVoiceCardWalletOrSubscription("voice_library")
            }
        }
        val onSubscriptionClick = remember(navController) {
            {
                navController.navigate(Screen.Subscription.createRoute("voice_library"))
            }
        }
        VoiceDetailScreen(
            voiceId = voiceId,
            onBack = onBack,
            onClose = onClose,
            onRoleClick = onRoleClick,
            onVoiceCardClick = onVoiceCardClick,
            onSubscriptionClick = onSubscriptionClick,
        )
    }
}

@Composable
internal fun AnimatedContentScope.VoiceDetailRoute(navController: NavHostController) {
    // Creates a new content object on each composition. It holds only the controller, and its
    // callbacks are remembered against that controller.
    VoiceDetailContent(navController)(this, currentEntry())
}
