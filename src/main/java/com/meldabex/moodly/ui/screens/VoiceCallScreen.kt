package com.meldabex.moodly.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import com.meldabex.moodly.data.model.VoiceCallEndResponse
import com.meldabex.moodly.ui.theme.AppTheme
import com.meldabex.moodly.ui.voice.VoiceCallViewModel

/**
 * The voice call with a character. [onFinished] gets what the ended call cost (null when it never
 * started) and whether it stopped for want of balance.
 */
@Composable
fun VoiceCallScreen(
    chatId: String,
    roleName: String,
    candyBalance: Int,
    onFinished: (ended: VoiceCallEndResponse?, outOfBalance: Boolean) -> Unit,
    viewModel: VoiceCallViewModel = hiltViewModel()
) {
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    var input by rememberSaveable { mutableStateOf("") }
    val name = roleName.ifBlank { "TA" }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) viewModel.startRecording() else Toast.makeText(context, "需要麦克风权限才能说话", Toast.LENGTH_SHORT).show()
    }

    LaunchedEffect(chatId) { viewModel.start(chatId) }
    LaunchedEffect(state.finished) {
        if (state.finished) onFinished(state.ended, state.outOfBalance)
    }
    BackHandler { viewModel.hangUp() }

    Column(
        Modifier.fillMaxSize().background(AppTheme.colors.nightBlueDeep).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(24.dp))
        VoiceNameCircle(name = name, size = 88.dp)
        Text(name, style = AppTheme.typography.title, color = AppTheme.colors.textInverse, modifier = Modifier.padding(top = 12.dp))
        Text(
            text = when {
                state.connecting -> "连接中…"
                state.sessionId == null -> "未接通"
                else -> "通话中 ${formatCallClock(state.elapsedSeconds)}"
            },
            style = AppTheme.typography.body,
            color = AppTheme.colors.textInverse
        )
        Text(
            text = if (state.sessionId != null && state.remainingSeconds > 0) {
                "剩余可通话 ${formatCallClock((state.remainingSeconds - state.elapsedSeconds).coerceAtLeast(0))}"
            } else {
                "糖果余额 $candyBalance"
            },
            style = AppTheme.typography.caption,
            color = AppTheme.colors.textInverse
        )

        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(vertical = 12.dp)) {
            itemsIndexed(state.lines) { _, line ->
                Text(
                    text = (if (line.fromUser) "我：" else "$name：") + line.text,
                    style = AppTheme.typography.body,
                    color = AppTheme.colors.textInverse,
                    modifier = Modifier.padding(vertical = 4.dp)
                )
            }
        }
        if (state.speaking) {
            Text("$name 正在说话…", style = AppTheme.typography.caption, color = AppTheme.colors.textInverse)
        }
        state.status?.let { status ->
            Text(status, style = AppTheme.typography.body, color = AppTheme.colors.warning, modifier = Modifier.padding(vertical = 4.dp))
        }

        if (state.sessionId == null && !state.connecting) {
            // The call never started: out of balance leads to the wallet, anything else back.
            if (state.outOfBalance) {
                Button(onClick = { onFinished(null, true) }, modifier = Modifier.fillMaxWidth()) { Text("去充值") }
            }
            OutlinedButton(onClick = { onFinished(null, false) }, modifier = Modifier.fillMaxWidth()) {
                Text("返回", color = AppTheme.colors.textInverse)
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    placeholder = { Text("输入想说的话") },
                    modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.width(8.dp))
                Button(
                    onClick = {
                        viewModel.sendText(input)
                        input = ""
                    },
                    enabled = input.isNotBlank() && !state.busy && state.sessionId != null
                ) { Text("发送") }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                Button(
                    onClick = {
                        when {
                            state.recording -> viewModel.stopRecordingAndSend()
                            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                                PackageManager.PERMISSION_GRANTED -> viewModel.startRecording()
                            else -> permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    },
                    enabled = state.sessionId != null && (state.recording || !state.busy)
                ) { Text(if (state.recording) "说完了" else "开始说话") }
                Button(
                    onClick = { viewModel.hangUp() },
                    colors = ButtonDefaults.buttonColors(containerColor = AppTheme.colors.error)
                ) { Text("挂断") }
            }
        }
    }
}

private fun formatCallClock(seconds: Int): String = "%02d:%02d".format(seconds / 60, seconds % 60)
