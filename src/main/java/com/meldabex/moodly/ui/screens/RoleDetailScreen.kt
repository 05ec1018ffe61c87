package com.meldabex.moodly.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.meldabex.moodly.config.AppFeatureFlags
import com.meldabex.moodly.ui.roles.RoleViewModel
import com.meldabex.moodly.ui.theme.AppTheme
import kotlinx.coroutines.launch

/**
 * A role's profile. With the "chat" action its main button starts (or reopens) the chat with the
 * role and opens it.
 */
@Composable
fun RoleDetailScreen(
    roleId: String,
    action: String,
    onBack: () -> Unit,
    onOpenChat: (String) -> Unit,
    onMomentsClick: (String) -> Unit,
    onShareClick: (String) -> Unit,
    onEditClick: (String) -> Unit,
    viewModel: RoleViewModel = hiltViewModel()
) {
    val state by viewModel.uiState.collectAsState()
    val scope = rememberCoroutineScope()
    LaunchedEffect(roleId) { viewModel.load(roleId) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppTheme.colors.background)
    ) {
        HomePageTopBar(title = "角色资料", onBack = onBack)
        val role = state.role
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (role == null) {
                if (state.isLoading) Text("加载中…", color = AppTheme.colors.textSecondary)
            } else {
                HomeLetterAvatar(name = role.name, size = 88.dp)
                Spacer(Modifier.height(12.dp))
                Text(text = role.name, style = AppTheme.typography.title, color = AppTheme.colors.textPrimary)
                Spacer(Modifier.height(12.dp))
                Text(text = role.persona, style = AppTheme.typography.body, color = AppTheme.colors.textSecondary)
                Spacer(Modifier.height(24.dp))
                if (action == "chat") {
                    Button(
                        onClick = { scope.launch { viewModel.startChat(role.id)?.let(onOpenChat) } },
                        enabled = !state.isSaving,
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("开始聊天") }
                }
                OutlinedButton(onClick = { onMomentsClick(role.id) }, modifier = Modifier.fillMaxWidth()) {
                    Text("TA的动态")
                }
                if (AppFeatureFlags.shareEnabled) {
                    OutlinedButton(onClick = { onShareClick(role.id) }, modifier = Modifier.fillMaxWidth()) {
                        Text("分享角色")
                    }
                }
                if (role.isCustom) {
                    OutlinedButton(onClick = { onEditClick(role.id) }, modifier = Modifier.fillMaxWidth()) {
                        Text("编辑角色")
                    }
                }
            }
            state.errorMessage?.let { message ->
                Text(text = message, color = AppTheme.colors.error, style = AppTheme.typography.caption)
            }
        }
    }
}
