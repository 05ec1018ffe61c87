package com.meldabex.moodly.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.meldabex.moodly.config.AppFeatureFlags
import com.meldabex.moodly.ui.auth.AuthViewModel
import com.meldabex.moodly.ui.screens.CustomRoleFlowScreen
import com.meldabex.moodly.ui.screens.EditCustomRoleScreen
import com.meldabex.moodly.ui.screens.RoleDetailScreen

@Composable
internal fun AnimatedContentScope.RoleDetailRoute(navController: NavHostController) {
    val arguments = currentEntry().arguments
    val roleId = arguments?.getString("roleId")?.let(Uri::decode).orEmpty()
    val action = arguments?.getString("action")?.let(Uri::decode) ?: "chat"
    RoleDetailScreen(
        roleId = roleId,
        action = action,
        onBack = { navController.popBackStack() },
        onOpenChat = { chatId ->
            navController.navigate(Screen.ChatDetail.createRoute(chatId)) { launchSingleTop = true }
        },
        onMomentsClick = { navController.navigate(Screen.CharacterMoments.createRoute(it)) },
        onShareClick = { navController.navigate(Screen.CharacterShare.createRoute(it)) },
        onEditClick = { navController.navigate(Screen.EditCustomRole.createRoute(it)) }
    )
}

@Suppress("UNUSED_PARAMETER")
@Composable
internal fun AnimatedContentScope.CustomRoleFlowRoute(authViewModel: AuthViewModel?, navController: NavHostController) {
    CustomRoleFlowScreen(
        onBack = { navController.popBackStack() },
        onCreated = { chatId ->
            val target = if (AppFeatureFlags.postCreateMembershipPaywallEnabled) {
                Screen.PostCreateSubscription.createRoute(chatId)
            } else {
                Screen.ChatDetail.createRoute(chatId)
            }
            // The form is done: back from the next page does not return to it.
            navController.navigate(target) {
                popUpTo(Screen.CustomRoleFlow.route) { inclusive = true }
            }
        }
    )
}

@Suppress("UNUSED_PARAMETER")
@Composable
internal fun AnimatedContentScope.EditCustomRoleRoute(authViewModel: AuthViewModel?, navController: NavHostController) {
    val roleId = currentEntry().arguments?.getString("roleId")?.let(Uri::decode).orEmpty()
    EditCustomRoleScreen(
        roleId = roleId,
        onBack = { navController.popBackStack() },
        onSaved = { navController.popBackStack() }
    )
}
