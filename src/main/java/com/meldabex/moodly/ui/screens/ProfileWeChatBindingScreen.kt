package com.meldabex.moodly.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.meldabex.moodly.ui.components.FigmaDialogOutlineButton
import com.meldabex.moodly.ui.components.FigmaDialogPrimaryButton
import com.meldabex.moodly.ui.profile.ProfileViewModel
import com.meldabex.moodly.ui.theme.AppTheme

/**
 * The account's WeChat binding. Binding goes through the WeChat SDK stand-in, which cannot bind
 * here and says so; unbinding goes through the server.
 */
@Composable
fun ProfileWeChatBindingScreen(
    onBack: () -> Unit,
    viewModel: ProfileViewModel = hiltViewModel(),
) {
    val state by viewModel.uiState.collectAsState()
    LaunchedEffect(Unit) { viewModel.loadWeChatBinding() }

    Column(
        Modifier
            .fillMaxSize()
            .background(AppTheme.colors.background)
    ) {
        ProfileTopBar(title = "微信绑定", onBack = onBack)
        Column(Modifier.padding(horizontal = AppTheme.spacing.pageHorizontal, vertical = 24.dp)) {
            Text(
                text = when (state.weChatBound) {
                    null -> "正在获取绑定状态…"
                    true -> "已绑定微信"
                    false -> "未绑定微信"
                },
                color = AppTheme.colors.textPrimary,
                style = AppTheme.typography.title
            )
            Spacer(Modifier.height(24.dp))
            when (state.weChatBound) {
                true -> FigmaDialogOutlineButton(
                    text = "解除绑定",
                    onClick = viewModel::unbindWeChat,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.isSaving
                )
                false -> FigmaDialogPrimaryButton(
                    text = "绑定微信",
                    onClick = viewModel::bindWeChat,
                    modifier = Modifier.fillMaxWidth()
                )
                null -> Unit
            }
            state.message?.let {
                Spacer(Modifier.height(12.dp))
                ProfileCaption(it)
            }
        }
    }
}
