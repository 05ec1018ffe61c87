package com.meldabex.moodly.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavHostController
import com.meldabex.moodly.config.AppFeatureFlags
import com.meldabex.moodly.ui.auth.AuthViewModel
import com.meldabex.moodly.ui.screens.ChatSettingsScreen
import com.meldabex.moodly.ui.screens.MyVoicesScreen
import com.meldabex.moodly.ui.screens.VoiceCallScreen

/** The voice call of voice_call_mock/{chatId}; its end is handed to the chat, or leads to the wallet. */
@Composable
internal fun AnimatedContentScope.VoiceCallMockRoute(navController: NavHostController) {
    val arguments = currentEntry().arguments
    if (!AppFeatureFlags.voiceFeatureEnabled || !AppFeatureFlags.voiceCallEntryEnabled) {
        LaunchedEffect(Unit) { navController.popBackStack() }
        return
    }
    val chatId = Uri.decode(arguments?.getString("chatId").orEmpty())
    val isVipActive = arguments?.getBoolean("isVipActive") ?: false
    VoiceCallScreen(
        chatId = chatId,
        roleName = Uri.decode(arguments?.getString("roleName").orEmpty()),
        candyBalance = arguments?.getInt("candyBalance") ?: 0,
        onFinished = { ended, outOfBalance ->
            ended?.let {
                navController.deliverVoiceCallEnded(
                    paymentSource = it.paymentSource,
                    balanceSeconds = it.balanceSeconds,
                    candyCharged = it.candyCharged,
                    chargedSeconds = it.chargedSeconds,
                    durationSeconds = it.durationSeconds,
                    eventId = it.eventId
                )
            }
            if (outOfBalance) {
                navController.navigateToVoiceCallWalletOrSubscriptionFromCall("voice_call", isVipActive)
            } else {
                navController.popBackStack()
            }
        }
    )
}

@Composable
internal fun AnimatedContentScope.ChatSettingsRoute(authViewModel: AuthViewModel?, navController: NavHostController) {
    val chatId = Uri.decode(currentEntry().arguments?.getString("chatId").orEmpty())
    ChatSettingsScreen(
        chatId = chatId,
        onBack = { navController.popBackStack() },
        onOpenMyVoices = { navController.navigate(Screen.MyVoices.route) }
    )
}

@Composable
internal fun AnimatedContentScope.MyVoicesRoute(navController: NavHostController) {
    if (!AppFeatureFlags.voiceFeatureEnabled) {
        LaunchedEffect(Unit) { navController.popBackStack() }
        return
    }
    MyVoicesScreen(
        onBack = { navController.popBackStack() },
        onOpenVoice = { voiceId -> navController.navigate(Screen.VoiceDetail.createRoute(voiceId)) }
    )
}
