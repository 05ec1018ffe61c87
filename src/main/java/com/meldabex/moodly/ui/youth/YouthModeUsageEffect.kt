/*
 * While youth mode is enabled, adds 10 seconds of usage for each full 10 seconds the screen stays
 * resumed. Also shows a reminder dialog until it is dismissed for the current day.
 */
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

/** While youth mode is on: counts the foreground seconds into today's usage and shows the daily reminder once a day. */
@Composable
fun YouthModeUsageEffect(viewModel: YouthModeViewModel = hiltViewModel()) {
    val state by viewModel.uiState.collectAsState()
    // Returning early drops the effect from composition, which cancels the usage loop when youth
    // mode is switched off.
    if (!state.isEnabled) return
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(lifecycleOwner) {
        viewModel.refreshDailyUsageDate()
        // The loop is cancelled whenever the lifecycle leaves RESUMED and restarts on return. A
        // partial interval is lost: pausing after 7 seconds adds nothing.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                delay(10_000)
                viewModel.addForegroundUsage(10)
            }
        }
    }
    // The dialog shows until `markDailyPopupSeen` updates `lastPopupDate` to today's date. Minutes
    // use integer division, so 125 seconds reads as 2.
    if (state.lastPopupDate != youthModeDate(System.currentTimeMillis())) {
        AlertDialog(
            onDismissRequest = viewModel::markDailyPopupSeen,
            confirmButton = { TextButton(onClick = viewModel::markDailyPopupSeen) { Text("我知道了") } },
            text = { Text("青少年模式已开启，今日已使用 ${state.dailyUsageSeconds / 60} 分钟，请注意休息。") },
        )
    }
}
