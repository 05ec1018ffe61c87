/*
 * Receives back-stack entries as a flow collector and, when Home is showing, turns a pending push
 * target from PushNavigationStore into navigation to the matching screen.
 */
package com.meldabex.moodly.navigation

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.meldabex.moodly.integration.push.PushNavigationStore
import kotlinx.coroutines.flow.FlowCollector

internal class PushRouteCollector(
    private val navController: NavHostController
) : FlowCollector<NavBackStackEntry> {

    override suspend fun emit(value: NavBackStackEntry) {
        // Entries for any other route are ignored, so push navigation happens only from Home.
        if (value.destination.route != Screen.Home.route) return
        // A null result from consume() means there is nothing to open, so the entry is ignored.
        val target = PushNavigationStore.consume() ?: return
        // For example, type "chat" with targetId 42 opens the chat detail route for 42. An unknown
        // type returns without navigating. "activity" and "system" resolve to Home itself, where
        // launchSingleTop stops a second Home copy from stacking.
        val targetRoute = when (target.type) {
            "chat" -> Screen.ChatDetail.createRoute(target.targetId)
            "character" -> Screen.RoleDetail.createRoute(target.targetId)
            "activity" -> Screen.Home.route
            "system" -> Screen.Home.route
            else -> return
        }
        navController.navigate(targetRoute) {
            launchSingleTop = true
        }
    }
}
