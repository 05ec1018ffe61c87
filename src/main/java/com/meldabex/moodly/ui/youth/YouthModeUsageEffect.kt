package com.meldabex.moodly.ui.youth

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.meldabex.moodly.data.repository.youthModeDate
import kotlinx.coroutines.delay

private const val USAGE_TICK_SECONDS = 10

/**
 * While youth mode is on: counts the seconds the app is in the foreground into today's usage, and
 * shows the daily reminder once a day.
 */
@Composable
fun YouthModeUsageEffect(viewModel: YouthModeViewModel = hiltViewModel()) {
    val state by viewModel.uiState.collectAsState()
    if (!state.isEnabled) return
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(lifecycleOwner) {
        viewModel.refreshDailyUsageDate()
        // Counting stops while the app is paused and starts again when it resumes.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                delay(USAGE_TICK_SECONDS * 1000L)
                viewModel.addForegroundUsage(USAGE_TICK_SECONDS)
            }
        }
    }
    if (state.lastPopupDate != youthModeDate(System.currentTimeMillis())) {
        AlertDialog(
            onDismissRequest = viewModel::markDailyPopupSeen,
            confirmButton = {
                TextButton(onClick = viewModel::markDailyPopupSeen) { Text("我知道了") }
            },
            title = { Text("青少年模式提醒") },
            text = {
                Text("青少年模式已开启，今日已使用 ${state.dailyUsageSeconds / 60} 分钟。请合理安排使用时间，注意休息。")
            },
        )
    }
}
