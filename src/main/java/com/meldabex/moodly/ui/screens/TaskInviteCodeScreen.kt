package com.meldabex.moodly.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import com.meldabex.moodly.ui.candy.CandyViewModel
import com.meldabex.moodly.ui.theme.AppTheme

/** The user's own invite code, and a friend's code entered once (the server checks it). */
@Composable
fun TaskInviteCodeScreen(
    onNavigateBack: () -> Unit,
    viewModel: CandyViewModel = hiltViewModel()
) {
    val state by viewModel.uiState.collectAsState()
    var code by rememberSaveable { mutableStateOf("") }
    LaunchedEffect(Unit) { viewModel.loadInviteCode() }

    CandyPage(title = "填写邀请码", onBack = onNavigateBack) {
        CandyBalanceBlock(label = "我的邀请码", value = state.inviteCode)
        state.boundInviteCode?.let {
            Text("已填写好友邀请码：$it", style = AppTheme.typography.body, color = AppTheme.colors.textSecondary)
        }
        OutlinedTextField(
            value = code,
            onValueChange = { code = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("好友邀请码") },
            singleLine = true
        )
        CandyPrimaryButton(text = "提交", onClick = { viewModel.bindInviteCode(code) })
        CandyMessage(state.message)
    }
}
