/*
 * Composable destinations of the home area. Each one reads its arguments from the current
 * back-stack entry and turns the screen's callbacks into navigation calls whose routes come from
 * Screen.createRoute. HomeRoute also watches the signed-in user, so it can force the real-name
 * form when the flag asks for it, and it hands every back-stack change to PushRouteCollector.
 */
package com.meldabex.moodly.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import com.meldabex.moodly.config.AppFeatureFlags
import com.meldabex.moodly.ui.auth.AuthViewModel
import com.meldabex.moodly.ui.screens.CharacterMomentsScreen
import com.meldabex.moodly.ui.screens.CustomRoleScreen
import com.meldabex.moodly.ui.screens.HomeScreen
import com.meldabex.moodly.ui.screens.MomentComposeScreen
import com.meldabex.moodly.ui.screens.MomentDetailScreen
import com.meldabex.moodly.ui.screens.MomentsNotificationsScreen
import com.meldabex.moodly.ui.screens.RoleDetailScreen
import com.meldabex.moodly.ui.youth.YouthModeUsageEffect

@Composable
internal fun AnimatedContentScope.HomeRoute(navController: NavHostController, authViewModel: AuthViewModel?) {
    // The caller's AuthViewModel is used when one is passed; otherwise hiltViewModel creates one
    // for this back-stack entry. Reading the StateFlow's value recomposes on each new user, and
    // that restarts the effect below.
    val user = (authViewModel ?: hiltViewModel()).currentUser.collectAsState().value
    // The effect is keyed on user, so the check runs again whenever the user object changes. A
    // null user gives null == false, which is false, so nothing navigates before a user is loaded.
    LaunchedEffect(user) {
        // Forced real-name auth also holds for a user who was signed in before it was switched on.
        if (AppFeatureFlags.forceRealNameAuthConfig.value.enabled && user?.realNameVerified == false) {
            navController.navigate(Screen.RealNameAuthForm.createRoute(forced = true))
        }
    }
    // Keyed on the controller, so the collection starts once and runs while this destination stays
    // composed. Every back-stack entry change goes to PushRouteCollector.
    LaunchedEffect(navController) { navController.currentBackStackEntryFlow.collect(PushRouteCollector(navController)) }
    YouthModeUsageEffect()
    HomeScreen(
        onChatClick = { navController.openChat(it) },
        onRolesClick = { navController.navigate(Screen.Roles.route) },
        onProfileClick = { navController.navigate(Screen.Profile.route) },
        onCoinBalanceClick = { navController.navigate(Screen.CoinBalance.route) },
        onMomentClick = { navController.navigate(Screen.MomentDetail.createRoute(it)) },
        onComposeMomentClick = { navController.navigate(Screen.MomentCompose.route) },
        onMomentNotificationsClick = { navController.navigate(Screen.MomentsNotifications.route) }
    )
}

/**
 * launchSingleTop stops a second copy of the same chat route from stacking when that chat is
 * opened while it already sits on top.
 */
private fun NavHostController.openChat(chatId: String) = navigate(Screen.ChatDetail.createRoute(chatId)) { launchSingleTop = true }

/**
 * Reads a string argument of the current entry and applies Uri.decode to it. A missing bundle or a
 * missing argument gives "".
 */
@Composable
private fun decodedArgument(name: String): String = currentEntry().arguments?.getString(name)?.let(Uri::decode).orEmpty()

@Composable
internal fun AnimatedContentScope.RoleDetailRoute(navController: NavHostController) {
    // An empty action falls back to "chat", which is the same default that
    // Screen.RoleDetail.createRoute uses.
    RoleDetailScreen(
        roleId = decodedArgument("roleId"),
        action = decodedArgument("action").ifEmpty { "chat" },
        onBack = { navController.popBackStack() },
        onOpenChat = { navController.openChat(it) },
        onMomentsClick = { navController.navigate(Screen.CharacterMoments.createRoute(it)) },
        onShareClick = { navController.navigate(Screen.CharacterShare.createRoute(it)) },
        onEditClick = { navController.navigate(Screen.EditCustomRole.createRoute(it)) }
    )
}

@Suppress("UNUSED_PARAMETER")
@Composable
internal fun AnimatedContentScope.CustomRoleFlowRoute(authViewModel: AuthViewModel?, navController: NavHostController) {
    // A null roleId opens the form for a new role. Once it is done, the flag chooses between the
    // membership paywall and the new chat, and both routes are built from the returned chatId.
    CustomRoleScreen(roleId = null, onBack = { navController.popBackStack() }, onDone = { chatId ->
        val target = if (AppFeatureFlags.postCreateMembershipPaywallEnabled) {
            Screen.PostCreateSubscription.createRoute(chatId)
        } else {
            Screen.ChatDetail.createRoute(chatId)
        }
        // Back from the next page does not return to the finished form.
        navController.navigate(target) { popUpTo(Screen.CustomRoleFlow.route) { inclusive = true } }
    })
}

@Suppress("UNUSED_PARAMETER")
@Composable
internal fun AnimatedContentScope.EditCustomRoleRoute(authViewModel: AuthViewModel?, navController: NavHostController) {
    // Editing an existing role: finishing and going back both pop, so the user returns to the page
    // that opened the editor.
    CustomRoleScreen(roleId = decodedArgument("roleId"), onBack = { navController.popBackStack() }, onDone = { navController.popBackStack() })
}

@Composable
internal fun AnimatedContentScope.MomentComposeRoute(navController: NavHostController) {
    MomentComposeScreen(onBack = { navController.popBackStack() }, onPosted = { navController.popBackStack() })
}

@Composable
internal fun AnimatedContentScope.MomentDetailRoute(navController: NavHostController) {
    MomentDetailScreen(
        momentId = decodedArgument("momentId"),
        onBack = { navController.popBackStack() },
        onCharacterMomentsClick = { navController.navigate(Screen.CharacterMoments.createRoute(it)) }
    )
}

@Composable
internal fun AnimatedContentScope.MomentsNotificationsRoute(navController: NavHostController) {
    MomentsNotificationsScreen(
        onBack = { navController.popBackStack() },
        onMomentClick = { navController.navigate(Screen.MomentDetail.createRoute(it)) }
    )
}

@Composable
internal fun AnimatedContentScope.CharacterMomentsRoute(navController: NavHostController) {
    CharacterMomentsScreen(
        characterId = decodedArgument("characterId"),
        onBack = { navController.popBackStack() },
        onMomentClick = { navController.navigate(Screen.MomentDetail.createRoute(it)) }
    )
}
