/*
 * Shows one voice from VoiceLibraryViewModel as a loading, error or success state. On success it
 * offers a preview, lists the roles that use the voice, and links to the voice-card and membership
 * pages. VoicePageTopBar is the header with a back button that it shares. A single VoiceSpeaker is
 * remembered while the screen is in composition and stopped when the screen leaves.
 */
package com.meldabex.moodly.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.meldabex.moodly.config.AppEnvironment
import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.ui.components.AppBackButton
import com.meldabex.moodly.ui.theme.AppTheme
import com.meldabex.moodly.ui.voice.VoiceLibraryViewModel

/**
 * Lays out the back button, then a title that takes the remaining width, then the end slot, which
 * is empty by default.
 */
@Composable
internal fun VoicePageTopBar(title: String, onBack: () -> Unit, end: @Composable () -> Unit = {}) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        AppBackButton(onBack = onBack)
        Text(title, style = AppTheme.typography.navigationTitle, modifier = Modifier.weight(1f))
        end()
    }
}

/** One voice: its preview and the roles that speak with it. */
@Composable
fun VoiceDetailScreen(
    voiceId: String,
    onBack: () -> Unit,
    onClose: () -> Unit,
    onRoleClick: (String) -> Unit,
    onVoiceCardClick: () -> Unit,
    onSubscriptionClick: () -> Unit
) {
    // The view model is obtained here rather than passed in, so callers cannot supply their own.
    val viewModel: VoiceLibraryViewModel = hiltViewModel()
    val detail by viewModel.detail.collectAsState()
    val speaker = remember { VoiceSpeaker() }
    LaunchedEffect(voiceId) { viewModel.loadDetail(voiceId) }
    // Stopping on dispose keeps a preview from playing on after back or close removes the screen.
    DisposableEffect(speaker) { onDispose { speaker.stop() } }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        VoicePageTopBar("音色详情", onBack) { TextButton(onClick = onClose) { Text("关闭") } }
        // Binding detail to result lets the branches smart-cast it to read message and data.
        when (val result = detail) {
            Resource.Loading -> Text("加载中…")
            is Resource.Error -> Text(result.message ?: "音色加载失败", color = AppTheme.colors.error)
            is Resource.Success -> {
                val voice = result.data
                Text(voice.name, style = AppTheme.typography.title)
                voice.previewText?.let { Text("“$it”", color = AppTheme.colors.textSecondary) }
                // The preview button appears only when resolveRemoteUrl gives a non-null URL for
                // previewUrl.
                AppEnvironment.resolveRemoteUrl(voice.previewUrl)?.let { url ->
                    OutlinedButton(onClick = { speaker.play(url) }) { Text("试听") }
                }
                Text("使用这个音色的角色", style = AppTheme.typography.bodyStrong, modifier = Modifier.padding(top = 16.dp))
                // For an empty list, the placeholder line is shown and the loop below adds
                // nothing.
                if (voice.roles.isEmpty()) Text("还没有角色使用这个音色")
                voice.roles.forEach { role -> TextButton(onClick = { onRoleClick(role.id) }) { Text(role.name) } }
                Button(onClick = onVoiceCardClick) { Text("获取音色卡") }
                OutlinedButton(onClick = onSubscriptionClick) { Text("开通会员") }
            }
        }
    }
}
