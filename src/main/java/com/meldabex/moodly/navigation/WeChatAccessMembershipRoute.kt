package com.meldabex.moodly.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.meldabex.moodly.integration.analytics.GlobalAnalytics
import com.meldabex.moodly.ui.screens.WeChatAccessMembershipScreen

/** The page explaining that WeChat access to a role needs membership; it leads to subscription. */
@Composable
internal fun AnimatedContentScope.WeChatAccessMembershipRoute(navController: NavHostController) {
    val arguments = currentEntry().arguments
    val roleId = arguments?.getString("roleId")?.let(Uri::decode).orEmpty()
    val roleName = arguments?.getString("roleName")?.let(Uri::decode).orEmpty()
    WeChatAccessMembershipScreen(
        roleName = roleName,
        onBack = { navController.popBackStack() },
        onSubscribe = {
            GlobalAnalytics.trackEvent("wechat_access_membership_subscribe", mapOf("role_id" to roleId))
            navController.navigate(Screen.Subscription.createRoute("wechat_access"))
        }
    )
}
