package com.meldabex.moodly.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.hilt.navigation.compose.hiltViewModel
import com.meldabex.moodly.ui.candy.CandyViewModel
import com.meldabex.moodly.ui.theme.AppTheme

/** The candy and voice-call balances, with the way to membership. */
@Composable
fun CoinBalanceScreen(
    onBack: () -> Unit,
    onSubscribe: () -> Unit,
    viewModel: CandyViewModel = hiltViewModel()
) {
    val state by viewModel.uiState.collectAsState()
    LaunchedEffect(Unit) { viewModel.loadBalance() }

    CandyPage(title = "我的糖果", onBack = onBack) {
        CandyBalanceBlock(label = "糖果余额", value = state.balance.toString())
        CandyBalanceBlock(
            label = "语音通话剩余时长",
            value = "${state.voiceCallSeconds / 60} 分 ${state.voiceCallSeconds % 60} 秒"
        )
        CandyMessage(state.message)
        Text("开通会员，享受更多专属权益", style = AppTheme.typography.body, color = AppTheme.colors.textSecondary)
        CandyPrimaryButton(text = "开通会员", onClick = onSubscribe)
    }
}
