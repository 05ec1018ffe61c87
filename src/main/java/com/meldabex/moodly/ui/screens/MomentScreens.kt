/*
 * Compose screens for moments: the home feed block, posting, a moment's detail, comment
 * notifications and one character's moments. Each screen gets a MomentsViewModel from
 * hiltViewModel by default, starts its load in a LaunchedEffect and renders the view model's
 * StateFlows through collectAsState. Each screen shows errorMessage through HomeErrorText. The
 * feed and the character page both draw through MomentList, so both render the same moments flow
 * after their own load.
 */
package com.meldabex.moodly.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.meldabex.moodly.ui.moments.MomentsViewModel
import com.meldabex.moodly.ui.theme.AppTheme
import kotlinx.coroutines.launch

/** Home's moments feed, with the entries to post a moment and to the notifications. */
@Composable
internal fun MomentsFeed(
    onMomentClick: (String) -> Unit,
    onComposeClick: () -> Unit,
    onNotificationsClick: () -> Unit,
    viewModel: MomentsViewModel = hiltViewModel()
) {
    // Keyed on Unit, so the feed loads once each time this block enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadFeed() }
    // No column wraps the Row and the list, so the caller's layout decides how they are arranged.
    Row {
        TextButton(onClick = onComposeClick) { Text("发动态") }
        TextButton(onClick = onNotificationsClick) { Text("通知") }
    }
    MomentList(viewModel, onMomentClick)
}

@Composable
fun MomentComposeScreen(onBack: () -> Unit, onPosted: () -> Unit, viewModel: MomentsViewModel = hiltViewModel()) {
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the draft across configuration changes.
    var content by rememberSaveable { mutableStateOf("") }
    HomePage("发动态", onBack) {
        OutlinedTextField(content, { content = it }, Modifier.fillMaxWidth().padding(16.dp), label = { Text("此刻的想法") })
        HomeErrorText(viewModel.errorMessage.collectAsState().value)
        // The launched coroutine lives in the screen's scope and ends if the screen leaves.
        // onPosted runs only when post returns true; otherwise the draft stays in the field.
        Button(onClick = { scope.launch { if (viewModel.post(content)) onPosted() } }, Modifier.padding(16.dp)) { Text("发布") }
    }
}

@Composable
fun MomentDetailScreen(
    momentId: String,
    onBack: () -> Unit,
    onCharacterMomentsClick: (String) -> Unit,
    viewModel: MomentsViewModel = hiltViewModel()
) {
    val moment by viewModel.moment.collectAsState()
    // Keyed on momentId, so opening another id in the same composition starts a new load.
    LaunchedEffect(momentId) { viewModel.loadMoment(momentId) }
    HomePage("动态详情", onBack) {
        HomeErrorText(viewModel.errorMessage.collectAsState().value)
        // Until moment is non-null, only the error text shows.
        moment?.let { moment ->
            Text(moment.authorName, Modifier.padding(16.dp, 8.dp), style = AppTheme.typography.bodyStrong)
            Text(moment.content, Modifier.padding(horizontal = 16.dp))
            // Only the exact authorType "character" offers the link to that author's moments.
            if (moment.authorType == "character") {
                TextButton(onClick = { onCharacterMomentsClick(moment.authorId) }) { Text("TA的动态") }
            }
            // Comments render with a plain forEach inside HomePage, so all of them compose at
            // once.
            moment.comments.forEach { Text("${it.authorName}：${it.content}", Modifier.padding(16.dp, 8.dp)) }
        }
    }
}

@Composable
fun MomentsNotificationsScreen(onBack: () -> Unit, onMomentClick: (String) -> Unit, viewModel: MomentsViewModel = hiltViewModel()) {
    val notifications by viewModel.notifications.collectAsState()
    LaunchedEffect(Unit) { viewModel.loadNotifications() }
    HomePage("动态通知", onBack) {
        HomeErrorText(viewModel.errorMessage.collectAsState().value)
        LazyColumn {
            // No key is given, so rows are identified by their position.
            items(notifications) {
                HomeListItem("${it.authorName} 评论了你的动态", it.content) { onMomentClick(it.momentId) }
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
    LaunchedEffect(characterId) { viewModel.loadCharacterMoments(characterId) }
    HomePage("TA的动态", onBack) { MomentList(viewModel, onMomentClick) }
}

@Composable
private fun MomentList(viewModel: MomentsViewModel, onMomentClick: (String) -> Unit) {
    val moments by viewModel.moments.collectAsState()
    HomeErrorText(viewModel.errorMessage.collectAsState().value)
    LazyColumn {
        // Keys are moment ids, and LazyColumn rejects a duplicate key, so ids must be unique
        // within the list.
        items(moments, key = { it.id }) { moment ->
            HomeListItem(moment.authorName, moment.content) { onMomentClick(moment.id) }
        }
    }
}
