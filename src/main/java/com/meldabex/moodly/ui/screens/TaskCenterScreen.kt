package com.meldabex.moodly.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import com.meldabex.moodly.config.AppFeatureFlags
import com.meldabex.moodly.ui.candy.CandyViewModel
import com.meldabex.moodly.ui.theme.AppTheme

/**
 * Tasks and their candy rewards (a done task's reward is claimed here), the invite-code entry, the
 * rewarded ad and the activity entries, which open in the web view with the activity id.
 */
@Composable
fun TaskCenterScreen(
    onNavigateBack: () -> Unit,
    onNavigateToTaskInviteCode: () -> Unit,
    onNavigateToLegalWebView: (title: String, url: String, source: String?) -> Unit,
    viewModel: CandyViewModel = hiltViewModel()
) {
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    LaunchedEffect(Unit) { viewModel.loadTasks() }

    CandyPage(title = "任务中心", onBack = onNavigateBack) {
        CandyBalanceBlock(label = "糖果余额", value = state.balance.toString())
        CandyMessage(state.message)
        state.tasks.forEach { task ->
            CandyCard {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.xs)) {
                        Text(task.title, style = AppTheme.typography.bodyStrong, color = AppTheme.colors.textPrimary)
                        Text(task.description, style = AppTheme.typography.caption, color = AppTheme.colors.textSecondary)
                        Text("+${task.reward} 糖果", style = AppTheme.typography.caption, color = AppTheme.colors.accent)
                    }
                    when (task.status) {
                        "done" -> Button(onClick = { viewModel.claimTask(task.id) }) { Text("领取") }
                        "claimed" -> Text("已领取", style = AppTheme.typography.body, color = AppTheme.colors.textMuted)
                        else -> Text("未完成", style = AppTheme.typography.body, color = AppTheme.colors.textMuted)
                    }
                }
            }
        }
        if (AppFeatureFlags.inviteCodeEntryEnabled) {
            CandyCard(onClick = onNavigateToTaskInviteCode) {
                Text("填写邀请码", style = AppTheme.typography.bodyStrong, color = AppTheme.colors.textPrimary)
                Text("填写好友的邀请码，完成邀请任务", style = AppTheme.typography.caption, color = AppTheme.colors.textSecondary)
            }
        }
        state.rewardedAdActivity?.let {
            CandyPrimaryButton(
                text = "看广告领糖果",
                onClick = { viewModel.watchRewardedAd(context.candyHostActivity()) }
            )
        }
        if (state.activities.isNotEmpty()) {
            Text("活动", style = AppTheme.typography.title, color = AppTheme.colors.textPrimary)
        }
        state.activities.forEach { activity ->
            CandyCard(onClick = { onNavigateToLegalWebView(activity.title, activity.url, activity.id) }) {
                Text(activity.title, style = AppTheme.typography.bodyStrong, color = AppTheme.colors.textPrimary)
            }
        }
    }
}
