/*
 * Shows the membership notice with the role name, which is decoded from the route and is empty
 * when missing. The button opens subscription tagged with the source "wechat_access".
 */
package com.meldabex.moodly.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.meldabex.moodly.ui.screens.CandyPage

/** Explains that chatting with a role on WeChat needs membership, and leads to subscription. */
@Composable
internal fun AnimatedContentScope.WeChatAccessMembershipRoute(navController: NavHostController) {
    val roleName = currentEntry().arguments?.getString("roleName")?.let(Uri::decode).orEmpty()
    // CandyPage supplies the page title and the back action around this content.
    CandyPage("微信聊天", onBack = { navController.popBackStack() }) {
        Text("微信聊天是会员专属功能。开通会员后，你可以在微信里继续和${roleName}聊天。")
        Button(onClick = { navController.navigate(Screen.Subscription.createRoute("wechat_access")) }) { Text("开通会员") }
    }
}
