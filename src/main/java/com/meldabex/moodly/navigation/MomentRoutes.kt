package com.meldabex.moodly.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.meldabex.moodly.ui.screens.CharacterMomentsScreen
import com.meldabex.moodly.ui.screens.MomentComposeScreen
import com.meldabex.moodly.ui.screens.MomentDetailScreen
import com.meldabex.moodly.ui.screens.MomentsNotificationsScreen

@Composable
internal fun AnimatedContentScope.MomentComposeRoute(navController: NavHostController) {
    // After posting, back to the feed, which shows the new moment.
    MomentComposeScreen(
        onBack = { navController.popBackStack() },
        onPosted = { navController.popBackStack() }
    )
}

@Composable
internal fun AnimatedContentScope.MomentDetailRoute(navController: NavHostController) {
    val momentId = currentEntry().arguments?.getString("momentId")?.let(Uri::decode).orEmpty()
    MomentDetailScreen(
        momentId = momentId,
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
    val characterId = currentEntry().arguments?.getString("characterId")?.let(Uri::decode).orEmpty()
    CharacterMomentsScreen(
        characterId = characterId,
        onBack = { navController.popBackStack() },
        onMomentClick = { navController.navigate(Screen.MomentDetail.createRoute(it)) }
    )
}
