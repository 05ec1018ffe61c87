package com.meldabex.moodly.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.meldabex.moodly.config.AppEnvironment
import com.meldabex.moodly.ui.theme.AppTheme
import com.meldabex.moodly.ui.voice.VoiceDetailViewModel

/** One voice: its preview and the roles that speak with it. */
@Composable
fun VoiceDetailScreen(
    voiceId: String,
    onBack: () -> Unit,
    onClose: () -> Unit,
    onRoleClick: (String) -> Unit,
    onVoiceCardClick: () -> Unit,
    onSubscriptionClick: () -> Unit,
    viewModel: VoiceDetailViewModel = hiltViewModel()
) {
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val speaker = remember { VoiceSpeaker() }
    val previewPlaying = remember { mutableStateOf(false) }
    LaunchedEffect(voiceId) { viewModel.load(voiceId) }
    DisposableEffect(speaker) {
        onDispose { speaker.stop() }
    }

    Column(Modifier.fillMaxSize().background(AppTheme.colors.background)) {
        VoicePageTopBar(title = "音色详情", onBack = onBack) {
            TextButton(onClick = onClose) { Text("关闭") }
        }
        val voice = state.voice
        when {
            state.isLoading -> Text("加载中…", style = AppTheme.typography.body, modifier = Modifier.padding(16.dp))
            voice == null -> Column(Modifier.padding(16.dp)) {
                Text(state.error ?: "音色不存在", style = AppTheme.typography.body, color = AppTheme.colors.error)
                TextButton(onClick = { viewModel.load(voiceId) }) { Text("重试") }
            }
            else -> Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    VoiceNameCircle(name = voice.name.ifBlank { voice.id }, size = 64.dp)
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(voice.name.ifBlank { voice.id }, style = AppTheme.typography.title, color = AppTheme.colors.textPrimary)
                        Text(
                            text = listOfNotNull(
                                if (voice.source == "cloned") "我的音色" else "系统音色",
                                voice.gender?.let { if (it == "female") "女声" else if (it == "male") "男声" else it },
                                voiceStatusLabel(voice.status)
                            ).joinToString(" · "),
                            style = AppTheme.typography.caption,
                            color = AppTheme.colors.textSecondary
                        )
                    }
                }
                voice.previewText?.takeIf { it.isNotBlank() }?.let { text ->
                    Text(
                        text = "“$text”",
                        style = AppTheme.typography.body,
                        color = AppTheme.colors.textSecondary,
                        modifier = Modifier.padding(top = 12.dp)
                    )
                }
                val previewUrl = AppEnvironment.resolveRemoteUrl(voice.previewUrl)
                if (previewUrl != null) {
                    OutlinedButton(
                        onClick = {
                            if (previewPlaying.value) {
                                speaker.stop()
                                previewPlaying.value = false
                            } else {
                                previewPlaying.value = true
                                speaker.play(
                                    source = previewUrl,
                                    onCompleted = { previewPlaying.value = false },
                                    onFailed = {
                                        previewPlaying.value = false
                                        Toast.makeText(context, "试听失败", Toast.LENGTH_SHORT).show()
                                    }
                                )
                            }
                        },
                        modifier = Modifier.padding(top = 12.dp)
                    ) {
                        Text(if (previewPlaying.value) "停止试听" else "试听")
                    }
                }

                Text(
                    text = "使用这个音色的角色",
                    style = AppTheme.typography.bodyStrong,
                    color = AppTheme.colors.textPrimary,
                    modifier = Modifier.padding(top = 24.dp, bottom = 8.dp)
                )
                if (voice.roles.isEmpty()) {
                    Text("还没有角色使用这个音色", style = AppTheme.typography.body, color = AppTheme.colors.textSecondary)
                }
                voice.roles.forEach { role ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onRoleClick(role.id) }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        VoiceNameCircle(name = role.name.ifBlank { role.id })
                        Spacer(Modifier.width(12.dp))
                        Text(role.name.ifBlank { role.id }, style = AppTheme.typography.body, color = AppTheme.colors.textPrimary)
                    }
                }

                Spacer(Modifier.height(24.dp))
                Button(onClick = onVoiceCardClick, modifier = Modifier.fillMaxWidth()) { Text("获取音色卡") }
                OutlinedButton(onClick = onSubscriptionClick, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                    Text("开通会员")
                }
            }
        }
    }
}
