package com.meldabex.moodly.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.meldabex.moodly.data.model.Moment
import com.meldabex.moodly.data.model.MomentNotification
import com.meldabex.moodly.ui.moments.MomentsUiState
import com.meldabex.moodly.ui.moments.MomentsViewModel
import com.meldabex.moodly.ui.theme.AppTheme
import kotlinx.coroutines.launch

/** The moments feed of Home, with the entries to post a moment and to the notifications. */
@Composable
fun MomentsFeedContent(
    onMomentClick: (String) -> Unit,
    onComposeClick: () -> Unit,
    onNotificationsClick: () -> Unit,
    viewModel: MomentsViewModel = hiltViewModel()
) {
    val state by viewModel.uiState.collectAsState()
    LaunchedEffect(Unit) { viewModel.loadFeed() }
    Column(Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.End
        ) {
            TextButton(onClick = onComposeClick) { Text("发动态") }
            TextButton(onClick = onNotificationsClick) { Text("通知") }
        }
        MomentList(state = state, emptyText = "还没有动态", onMomentClick = onMomentClick)
    }
}

@Composable
fun MomentComposeScreen(
    onBack: () -> Unit,
    onPosted: (Moment) -> Unit,
    viewModel: MomentsViewModel = hiltViewModel()
) {
    val state by viewModel.uiState.collectAsState()
    val scope = rememberCoroutineScope()
    var content by rememberSaveable { mutableStateOf("") }
    MomentPage(title = "发动态", onBack = onBack) {
        Column(Modifier.padding(16.dp)) {
            OutlinedTextField(
                value = content,
                onValueChange = { content = it },
                label = { Text("此刻的想法") },
                minLines = 4,
                modifier = Modifier.fillMaxWidth()
            )
            MomentError(state.errorMessage)
            Spacer(Modifier.height(16.dp))
            Button(
                onClick = { scope.launch { viewModel.post(content)?.let(onPosted) } },
                enabled = !state.isPosting,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(if (state.isPosting) "发布中…" else "发布")
            }
        }
    }
}

@Composable
fun MomentDetailScreen(
    momentId: String,
    onBack: () -> Unit,
    onCharacterMomentsClick: (String) -> Unit,
    viewModel: MomentsViewModel = hiltViewModel()
) {
    val state by viewModel.uiState.collectAsState()
    LaunchedEffect(momentId) { viewModel.loadMoment(momentId) }
    MomentPage(title = "动态详情", onBack = onBack) {
        val moment = state.moment
        MomentError(state.errorMessage)
        if (moment == null) {
            if (state.isLoading) HomeListHint("加载中…")
        } else Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            MomentAuthorRow(moment)
            Spacer(Modifier.height(12.dp))
            Text(text = moment.content, style = AppTheme.typography.body, color = AppTheme.colors.textPrimary)
            if (moment.authorType == "character") {
                TextButton(onClick = { onCharacterMomentsClick(moment.authorId) }) { Text("TA的动态") }
            }
            Spacer(Modifier.height(16.dp))
            Text(text = "评论", style = AppTheme.typography.bodyStrong, color = AppTheme.colors.textPrimary)
            if (moment.comments.isEmpty()) {
                Text(text = "暂无评论", style = AppTheme.typography.caption, color = AppTheme.colors.textSecondary)
            }
            moment.comments.forEach { comment ->
                Column(Modifier.padding(vertical = 8.dp)) {
                    Text(text = comment.authorName, style = AppTheme.typography.label, color = AppTheme.colors.primary)
                    Text(text = comment.content, style = AppTheme.typography.body, color = AppTheme.colors.textPrimary)
                    Text(text = formatHomeTime(comment.createdAt), style = AppTheme.typography.caption, color = AppTheme.colors.textMuted)
                }
            }
        }
    }
}

@Composable
fun MomentsNotificationsScreen(
    onBack: () -> Unit,
    onMomentClick: (String) -> Unit,
    viewModel: MomentsViewModel = hiltViewModel()
) {
    val state by viewModel.uiState.collectAsState()
    LaunchedEffect(Unit) { viewModel.loadNotifications() }
    MomentPage(title = "动态通知", onBack = onBack) {
        MomentError(state.errorMessage)
        when {
            state.notifications.isEmpty() -> HomeListHint(if (state.isLoading) "加载中…" else "暂无通知")
            else -> LazyColumn(Modifier.fillMaxSize()) {
                items(state.notifications, key = { it.id }) { notification ->
                    MomentNotificationRow(notification, onClick = { onMomentClick(notification.momentId) })
                    HorizontalDivider(color = AppTheme.colors.borderSubtle)
                }
            }
        }
    }
}

@Composable
fun CharacterMomentsScreen(
    characterId: String,
    onBack: () -> Unit,
    onMomentClick: (String) -> Unit,
    viewModel: MomentsViewModel = hiltViewModel()
) {
    val state by viewModel.uiState.collectAsState()
    LaunchedEffect(characterId) { viewModel.loadCharacterMoments(characterId) }
    val name = state.moments.firstOrNull()?.authorName
    MomentPage(title = if (name != null) "${name}的动态" else "TA的动态", onBack = onBack) {
        MomentList(state = state, emptyText = "TA还没有发过动态", onMomentClick = onMomentClick)
    }
}

@Composable
private fun MomentPage(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppTheme.colors.background)
    ) {
        HomePageTopBar(title = title, onBack = onBack)
        content()
    }
}

@Composable
private fun MomentList(state: MomentsUiState, emptyText: String, onMomentClick: (String) -> Unit) {
    Column(Modifier.fillMaxSize()) {
        MomentError(state.errorMessage)
        when {
            state.moments.isEmpty() -> HomeListHint(if (state.isLoading) "加载中…" else emptyText)
            else -> LazyColumn(Modifier.fillMaxSize()) {
                items(state.moments, key = { it.id }) { moment ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clickable { onMomentClick(moment.id) }
                            .padding(horizontal = 16.dp, vertical = 12.dp)
                    ) {
                        MomentAuthorRow(moment)
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = moment.content,
                            style = AppTheme.typography.body,
                            color = AppTheme.colors.textPrimary,
                            maxLines = 4,
                            overflow = TextOverflow.Ellipsis
                        )
                        if (moment.comments.isNotEmpty()) {
                            Text(
                                text = "${moment.comments.size} 条评论",
                                style = AppTheme.typography.caption,
                                color = AppTheme.colors.textSecondary
                            )
                        }
                    }
                    HorizontalDivider(color = AppTheme.colors.borderSubtle)
                }
            }
        }
    }
}

@Composable
private fun MomentAuthorRow(moment: Moment) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        HomeLetterAvatar(name = moment.authorName, size = 36.dp)
        Spacer(Modifier.width(8.dp))
        Column {
            Text(text = moment.authorName, style = AppTheme.typography.bodyStrong, color = AppTheme.colors.textPrimary)
            Text(text = formatHomeTime(moment.createdAt), style = AppTheme.typography.caption, color = AppTheme.colors.textMuted)
        }
    }
}

@Composable
private fun MomentNotificationRow(notification: MomentNotification, onClick: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Text(
            text = "${notification.characterName} 评论了你的动态",
            style = AppTheme.typography.bodyStrong,
            color = AppTheme.colors.textPrimary
        )
        Text(text = notification.content, style = AppTheme.typography.body, color = AppTheme.colors.textSecondary)
        Text(text = formatHomeTime(notification.createdAt), style = AppTheme.typography.caption, color = AppTheme.colors.textMuted)
    }
}

@Composable
private fun MomentError(message: String?) {
    message?.let {
        Text(
            text = it,
            color = AppTheme.colors.error,
            style = AppTheme.typography.caption,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
        )
    }
}
