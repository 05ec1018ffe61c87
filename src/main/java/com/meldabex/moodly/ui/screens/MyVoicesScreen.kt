package com.meldabex.moodly.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.meldabex.moodly.ui.theme.AppTheme
import com.meldabex.moodly.ui.voice.MyVoicesViewModel

/** The user's own voices, ready or not; each opens its detail. */
@Composable
fun MyVoicesScreen(
    onBack: () -> Unit,
    onOpenVoice: (String) -> Unit,
    viewModel: MyVoicesViewModel = hiltViewModel()
) {
    val state by viewModel.uiState.collectAsState()
    Column(Modifier.fillMaxSize().background(AppTheme.colors.background)) {
        VoicePageTopBar(title = "我的音色", onBack = onBack)
        when {
            state.isLoading -> Text("加载中…", style = AppTheme.typography.body, modifier = Modifier.padding(16.dp))
            state.error != null -> Column(Modifier.padding(16.dp)) {
                Text(state.error.orEmpty(), style = AppTheme.typography.body, color = AppTheme.colors.error)
                TextButton(onClick = viewModel::load) { Text("重试") }
            }
            state.voices.isEmpty() -> Text(
                "还没有音色",
                style = AppTheme.typography.body,
                color = AppTheme.colors.textSecondary,
                modifier = Modifier.padding(16.dp)
            )
            else -> LazyColumn(Modifier.fillMaxSize()) {
                items(state.voices, key = { it.id }) { voice ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onOpenVoice(voice.id) }
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        VoiceNameCircle(name = voice.name.ifBlank { voice.id })
                        Spacer(Modifier.width(12.dp))
                        Text(
                            text = voice.name.ifBlank { voice.id },
                            style = AppTheme.typography.bodyStrong,
                            color = AppTheme.colors.textPrimary,
                            modifier = Modifier.weight(1f)
                        )
                        Text(text = voiceStatusLabel(voice.status), style = AppTheme.typography.caption, color = AppTheme.colors.textSecondary)
                    }
                    HorizontalDivider(color = AppTheme.colors.borderSubtle)
                }
            }
        }
    }
}

internal fun voiceStatusLabel(status: String?): String =
    when (status?.trim()?.lowercase()) {
        "ready" -> "可用"
        "failed" -> "生成失败"
        null, "" -> "未知"
        else -> "生成中"
    }
