/*
 * Shows the character-share screen for one role. It reads the "roleId" argument from the
 * back-stack entry and URL-decodes it, then passes it and a back callback to CharacterShareScreen.
 */
package com.meldabex.moodly.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.meldabex.moodly.ui.screens.CharacterShareScreen

private class CharacterShareContent(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val roleIdEncoded = backStackEntry.arguments?.getString("roleId")
        // If the argument is missing, the id becomes an empty string, so the screen never receives
        // null. For example, "a%20b" decodes to "a b".
        val roleId = roleIdEncoded?.let { encoded ->
            Uri.decode(encoded)
        } ?: ""
        // The trailing Unit makes the lambda's type () -> Unit instead of returning popBackStack's
        // Boolean.
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        CharacterShareScreen(
            roleId = roleId,
            onBack = onBack,
        )
    }
}

@Composable
internal fun AnimatedContentScope.CharacterShareRoute(navController: NavHostController) {
    CharacterShareContent(navController)(this, currentEntry())
}
