/*
 * Draws the signed-in home and the shared page parts that the Home, role and moments screens use.
 * HomeScreen reads chats and an error message from HomeViewModel as state, loads once on entry,
 * and swaps between the chat list and MomentsFeed with a saveable tab flag; the other top buttons
 * only call their navigation callbacks. HomePage gives a page a back button, a title that fills
 * the free width and trailing actions, and HomeListItem and HomeErrorText are the row and the
 * error line of the list.
 */
package com.meldabex.moodly.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.meldabex.moodly.config.AppFeatureFlags
import com.meldabex.moodly.ui.components.AppBackButton
import com.meldabex.moodly.ui.home.HomeViewModel
import com.meldabex.moodly.ui.theme.AppTheme

/** The signed-in home: the chat list, or the moments feed when that entry is on; roles, candy balance and profile open as pages. */
@Composable
fun HomeScreen(
    onChatClick: (String) -> Unit,
    onRolesClick: () -> Unit,
    onProfileClick: () -> Unit,
    onCoinBalanceClick: () -> Unit,
    onMomentClick: (String) -> Unit,
    onComposeMomentClick: () -> Unit,
    onMomentNotificationsClick: () -> Unit,
    viewModel: HomeViewModel = hiltViewModel()
) {
    // rememberSaveable keeps the chosen tab across rotation and process recreation; the screen
    // starts on the chat list.
    var showMoments by rememberSaveable { mutableStateOf(false) }
    val chats by viewModel.chats.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    // Loads each time Home shows, so chats started elsewhere appear.
    LaunchedEffect(Unit) { viewModel.load() }
    Column(Modifier.fillMaxSize().background(AppTheme.colors.background).statusBarsPadding()) {
        Row {
            TextButton(onClick = { showMoments = false }) { Text("消息") }
            // The moments tab button appears only when the flag is on.
            if (AppFeatureFlags.momentsEntryEnabled) TextButton(onClick = { showMoments = true }) { Text("动态") }
            TextButton(onClick = onRolesClick) { Text("角色") }
            TextButton(onClick = onCoinBalanceClick) { Text("糖果") }
            TextButton(onClick = onProfileClick) { Text("我的") }
        }
        // The flag is checked again here, so a saved true showMoments still shows chats once the
        // entry is turned off.
        if (showMoments && AppFeatureFlags.momentsEntryEnabled) {
            MomentsFeed(onMomentClick, onComposeMomentClick, onMomentNotificationsClick)
        } else {
            // The error line sits above the list, and the empty hint shows with an empty
            // LazyColumn beneath it.
            HomeErrorText(errorMessage)
            if (chats.isEmpty()) Text("还没有聊天，去角色页找一位聊聊吧", Modifier.padding(16.dp))
            LazyColumn {
                // Keying by chat id keeps each row's state with its chat when the list reorders;
                // two chats with the same id make the LazyColumn throw. A missing last message
                // shows as empty text.
                items(chats, key = { it.id }) { chat ->
                    HomeListItem(chat.character_name, chat.lastMessage.orEmpty()) { onChatClick(chat.id) }
                }
            }
        }
    }
}

/** A page of the Home, role and moments screens: back, title and actions above the content. */
@Composable
internal fun HomePage(
    title: String,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit
) {
    Column(Modifier.fillMaxSize().background(AppTheme.colors.background).statusBarsPadding()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppBackButton(onBack)
            // weight(1f) gives the title the space left over, pushing the actions to the end.
            Text(title, Modifier.weight(1f), style = AppTheme.typography.navigationTitle)
            actions()
        }
        content()
    }
}

@Composable
internal fun HomeListItem(title: String, text: String, onClick: () -> Unit) {
    // The click area covers the whole padded row: 16 dp at the sides and 12 dp at top and bottom.
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp, 12.dp)) {
        Text(title, style = AppTheme.typography.bodyStrong)
        // The preview is cut at two lines.
        Text(text, color = AppTheme.colors.textSecondary, maxLines = 2)
    }
}

@Composable
internal fun HomeErrorText(message: String?) {
    // A null message draws nothing, so no empty gap is left.
    if (message != null) Text(message, Modifier.padding(16.dp, 4.dp), color = AppTheme.colors.error)
}
