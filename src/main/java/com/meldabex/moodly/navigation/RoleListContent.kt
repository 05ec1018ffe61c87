/*
 * Connects the role list screen to navigation. Each user action becomes a lambda that either pops
 * the back stack or navigates to a route built from Screen. RolesRoute creates the content with
 * the controller and invokes it with this scope and the entry from currentEntry().
 */
package com.meldabex.moodly.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.meldabex.moodly.ui.screens.RoleListScreen

private class RoleListContent(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        // Each lambda is remembered with navController as the key, so recompositions reuse the
        // same instance. A different controller produces fresh lambdas that target it.
        val onRoleClick = remember(navController) {
            { roleId: String -> navController.navigate(Screen.RoleDetail.createRoute(roleId)) }
        }
        val onCharacterShare = remember(navController) {
            { roleId: String -> navController.navigate(Screen.CharacterShare.createRoute(roleId)) }
        }
        val onChatClick = remember(navController) {
            { chatId: String ->
                navController.navigate(Screen.ChatDetail.createRoute(chatId)) {
                    // If the chat destination is already at the top of the back stack, a second
                    // copy is not added.
                    launchSingleTop = true
                }
            }
        }
        // This destination uses the plain route string, with no id built into it.
        val onCustomRoleFlow = remember(navController) {
            { navController.navigate(Screen.CustomRoleFlow.route) }
        }
        RoleListScreen(
            onBackClick = onBack,
            onRoleClick = onRoleClick,
            onCharacterShareClick = onCharacterShare,
            onChatClick = onChatClick,
            onCustomRoleFlowClick = onCustomRoleFlow,
        )
    }
}

@Composable
internal fun AnimatedContentScope.RolesRoute(navController: NavHostController) {
    RoleListContent(navController)(this, currentEntry())
}
