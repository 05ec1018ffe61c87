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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.meldabex.moodly.config.AppFeatureFlags
import com.meldabex.moodly.ui.roles.RoleListViewModel
import com.meldabex.moodly.ui.theme.AppTheme

/** The characters from the server; a role the user already chats with opens its chat from here. */
@Composable
fun RoleListScreen(
    onBackClick: () -> Unit,
    onRoleClick: (String) -> Unit,
    onCharacterShareClick: (String) -> Unit,
    onChatClick: (String) -> Unit,
    onCustomRoleFlowClick: () -> Unit,
    viewModel: RoleListViewModel = hiltViewModel()
) {
    val state by viewModel.uiState.collectAsState()
    // Loads each time the list is shown, so chats started and roles created elsewhere appear.
    LaunchedEffect(Unit) { viewModel.load() }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppTheme.colors.background)
    ) {
        HomePageTopBar(title = "角色", onBack = onBackClick) {
            TextButton(onClick = onCustomRoleFlowClick) { Text("创建角色") }
        }
        state.errorMessage?.let { message ->
            Text(
                text = message,
                color = AppTheme.colors.error,
                style = AppTheme.typography.caption,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
            )
        }
        if (state.roles.isEmpty()) {
            HomeListHint(if (state.isLoading) "加载中…" else "暂无角色")
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                items(state.roles, key = { it.id }) { role ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onRoleClick(role.id) }
                            .padding(start = 16.dp, end = 8.dp, top = 12.dp, bottom = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        HomeLetterAvatar(name = role.name)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(text = role.name, style = AppTheme.typography.bodyStrong, color = AppTheme.colors.textPrimary)
                            Text(
                                text = role.persona,
                                style = AppTheme.typography.caption,
                                color = AppTheme.colors.textSecondary,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        role.chatId?.let { chatId ->
                            TextButton(onClick = { onChatClick(chatId) }) { Text("聊天") }
                        }
                        if (AppFeatureFlags.shareEnabled) {
                            TextButton(onClick = { onCharacterShareClick(role.id) }) { Text("分享") }
                        }
                    }
                    HorizontalDivider(color = AppTheme.colors.borderSubtle)
                }
            }
        }
    }
}
