package com.meldabex.moodly.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.meldabex.moodly.config.AppFeatureFlags
import com.meldabex.moodly.data.model.ChatItem
import com.meldabex.moodly.ui.home.HomeViewModel
import com.meldabex.moodly.ui.theme.AppTheme

/**
 * The signed-in home: the chat list, and (when the moments entry is on) the moments feed as a
 * second tab; the role list and the profile open as their own pages.
 */
@Composable
fun HomeScreen(
    onChatClick: (String) -> Unit,
    onRolesClick: () -> Unit,
    onProfileClick: () -> Unit,
    onMomentClick: (String) -> Unit,
    onComposeMomentClick: () -> Unit,
    onMomentNotificationsClick: () -> Unit,
    viewModel: HomeViewModel = hiltViewModel()
) {
    var showMoments by rememberSaveable { mutableStateOf(false) }
    val momentsTab = showMoments && AppFeatureFlags.momentsEntryEnabled
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppTheme.colors.background)
    ) {
        HomePageTopBar(title = if (momentsTab) "动态广场" else "消息", onBack = null)
        Box(modifier = Modifier.weight(1f)) {
            if (momentsTab) {
                MomentsFeedContent(
                    onMomentClick = onMomentClick,
                    onComposeClick = onComposeMomentClick,
                    onNotificationsClick = onMomentNotificationsClick
                )
            } else {
                HomeChatList(onChatClick = onChatClick, viewModel = viewModel)
            }
        }
        HorizontalDivider(color = AppTheme.colors.borderSubtle)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            HomeTab("聊天", selected = !momentsTab) { showMoments = false }
            if (AppFeatureFlags.momentsEntryEnabled) {
                HomeTab("动态", selected = momentsTab) { showMoments = true }
            }
            HomeTab("角色", selected = false, onClick = onRolesClick)
            HomeTab("我的", selected = false, onClick = onProfileClick)
        }
    }
}

@Composable
private fun RowScope.HomeTab(label: String, selected: Boolean, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.weight(1f)) {
        Text(
            text = label,
            style = if (selected) AppTheme.typography.bodyStrong else AppTheme.typography.body,
            color = if (selected) AppTheme.colors.primary else AppTheme.colors.unselectedTab
        )
    }
}

@Composable
private fun HomeChatList(onChatClick: (String) -> Unit, viewModel: HomeViewModel) {
    val state by viewModel.uiState.collectAsState()
    // Loads each time Home is shown, so chats started elsewhere and new last messages appear.
    LaunchedEffect(Unit) { viewModel.load() }
    Column(Modifier.fillMaxSize()) {
        state.errorMessage?.let { message ->
            Text(
                text = message,
                color = AppTheme.colors.error,
                style = AppTheme.typography.caption,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
            )
        }
        when {
            state.chats.isEmpty() && state.isLoading -> HomeListHint("加载中…")
            state.chats.isEmpty() -> HomeListHint("还没有聊天，去角色页找一位聊聊吧")
            else -> LazyColumn(Modifier.fillMaxSize()) {
                items(state.chats, key = { it.id }) { chat ->
                    HomeChatRow(chat = chat, onClick = { onChatClick(chat.id) })
                }
            }
        }
    }
}

@Composable
private fun HomeChatRow(chat: ChatItem, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        HomeLetterAvatar(name = chat.character_name)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(text = chat.character_name, style = AppTheme.typography.bodyStrong, color = AppTheme.colors.textPrimary)
            Text(
                text = chat.lastMessage.orEmpty(),
                style = AppTheme.typography.caption,
                color = AppTheme.colors.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Text(text = formatHomeTime(chat.updatedAt), style = AppTheme.typography.caption, color = AppTheme.colors.textMuted)
    }
}

@Composable
internal fun HomeListHint(text: String) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(text = text, style = AppTheme.typography.body, color = AppTheme.colors.textSecondary)
    }
}
