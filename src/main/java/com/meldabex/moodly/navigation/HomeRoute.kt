package com.meldabex.moodly.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavHostController
import com.meldabex.moodly.ui.auth.AuthViewModel
import com.meldabex.moodly.ui.screens.HomeScreen
import com.meldabex.moodly.ui.youth.YouthModeUsageEffect

@Suppress("UNUSED_PARAMETER")
@Composable
internal fun AnimatedContentScope.HomeRoute(navController: NavHostController, authViewModel: AuthViewModel?) {
    // A push target left in PushNavigationStore opens once Home is the current entry.
    LaunchedEffect(navController) {
        navController.currentBackStackEntryFlow.collect(PushRouteCollector(navController))
    }
    YouthModeUsageEffect()
    HomeScreen(
        onChatClick = { chatId ->
            navController.navigate(Screen.ChatDetail.createRoute(chatId)) { launchSingleTop = true }
        },
        onRolesClick = { navController.navigate(Screen.Roles.route) },
        onProfileClick = { navController.navigate(Screen.Profile.route) },
        onMomentClick = { momentId -> navController.navigate(Screen.MomentDetail.createRoute(momentId)) },
        onComposeMomentClick = { navController.navigate(Screen.MomentCompose.route) },
        onMomentNotificationsClick = { navController.navigate(Screen.MomentsNotifications.route) }
    )
}
