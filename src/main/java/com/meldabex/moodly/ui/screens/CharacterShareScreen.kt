package com.meldabex.moodly.ui.screens

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.meldabex.moodly.config.BrandConfig
import com.meldabex.moodly.ui.roles.RoleViewModel
import com.meldabex.moodly.ui.theme.AppTheme

/**
 * A role's share card. Sharing goes through the system share sheet, the stand-in for the share
 * SDK.
 */
@Composable
fun CharacterShareScreen(
    roleId: String,
    onBack: () -> Unit,
    viewModel: RoleViewModel = hiltViewModel()
) {
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    LaunchedEffect(roleId) { viewModel.load(roleId) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppTheme.colors.background)
    ) {
        HomePageTopBar(title = "分享角色", onBack = onBack)
        val role = state.role
        Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            state.errorMessage?.let { message ->
                Text(text = message, color = AppTheme.colors.error, style = AppTheme.typography.caption)
            }
            if (role != null) {
                val shareText = "我在${BrandConfig.appName}认识了「${role.name}」：${role.persona}"
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = AppTheme.colors.surface,
                    shadowElevation = 2.dp,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        HomeLetterAvatar(name = role.name, size = 72.dp)
                        Spacer(Modifier.height(12.dp))
                        Text(text = role.name, style = AppTheme.typography.title, color = AppTheme.colors.textPrimary)
                        Spacer(Modifier.height(8.dp))
                        Text(text = role.persona, style = AppTheme.typography.body, color = AppTheme.colors.textSecondary)
                        Spacer(Modifier.height(12.dp))
                        Text(
                            text = "来${BrandConfig.appName}和我聊天吧",
                            style = AppTheme.typography.caption,
                            color = AppTheme.colors.textMuted
                        )
                    }
                }
                Spacer(Modifier.height(24.dp))
                Button(
                    onClick = {
                        val send = Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, shareText)
                        context.startActivity(Intent.createChooser(send, "分享角色"))
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("分享给好友") }
            }
        }
    }
}
