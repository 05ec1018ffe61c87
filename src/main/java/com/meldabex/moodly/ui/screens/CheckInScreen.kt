package com.meldabex.moodly.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.hilt.navigation.compose.hiltViewModel
import com.meldabex.moodly.ui.candy.CandyViewModel
import com.meldabex.moodly.ui.theme.AppTheme

/** Daily check-in for candy; the server allows one a day and answers a second with its message. */
@Composable
fun CheckInScreen(
    onNavigateBack: () -> Unit,
    onSubscribeClick: () -> Unit,
    viewModel: CandyViewModel = hiltViewModel()
) {
    val state by viewModel.uiState.collectAsState()
    LaunchedEffect(Unit) { viewModel.loadCheckIn() }

    CandyPage(title = "每日签到", onBack = onNavigateBack) {
        CandyBalanceBlock(label = "糖果余额", value = state.balance.toString())
        CandyCard {
            Text(
                if (state.checkedInToday) "今日已签到" else "今日未签到",
                style = AppTheme.typography.bodyStrong,
                color = AppTheme.colors.textPrimary
            )
            Text("每日签到可获得 ${state.checkInReward} 糖果", style = AppTheme.typography.body, color = AppTheme.colors.textSecondary)
            Text("累计签到 ${state.checkInTotalDays} 天", style = AppTheme.typography.caption, color = AppTheme.colors.textSecondary)
        }
        CandyPrimaryButton(text = "立即签到", onClick = viewModel::checkIn)
        CandyMessage(state.message)
        TextButton(onClick = onSubscribeClick) { Text("获取更多糖果") }
    }
}
