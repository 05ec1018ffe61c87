package com.meldabex.moodly.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.meldabex.moodly.ui.theme.AppTheme

/** Explains that chatting with a role on WeChat needs membership, and leads to subscription. */
@Composable
fun WeChatAccessMembershipScreen(
    roleName: String,
    onBack: () -> Unit,
    onSubscribe: () -> Unit
) {
    CandyPage(title = "微信聊天", onBack = onBack) {
        CandyLetterAvatar(name = roleName, color = AppTheme.colors.primary, modifier = Modifier.size(64.dp))
        Text("在微信里和${roleName}聊天", style = AppTheme.typography.title, color = AppTheme.colors.textPrimary)
        Text(
            "微信聊天是会员专属功能。开通会员后，你可以在微信里继续和${roleName}聊天。",
            style = AppTheme.typography.body,
            color = AppTheme.colors.textSecondary
        )
        CandyPrimaryButton(text = "开通会员", onClick = onSubscribe)
    }
}
