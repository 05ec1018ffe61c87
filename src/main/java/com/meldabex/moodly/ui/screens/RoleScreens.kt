/*
 * Four Compose screens for roles: a list, a profile, a share card and a create/edit form. Each
 * reads a RoleViewModel, which defaults to hiltViewModel, and loads its data in a LaunchedEffect.
 * The list and profile do no navigation of their own; every action is handed out through callbacks
 * as a role id or chat id. The detail, share and form screens all observe viewModel.role, which
 * load(roleId) fills, and the form copies it into its own saveable fields once it arrives. Share
 * buttons appear only when AppFeatureFlags.shareEnabled is set, and the voice picker only when
 * voiceFeatureEnabled is set.
 */
package com.meldabex.moodly.ui.screens

import android.content.Intent
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.meldabex.moodly.config.AppFeatureFlags
import com.meldabex.moodly.config.BrandConfig
import com.meldabex.moodly.ui.roles.RoleViewModel
import com.meldabex.moodly.ui.theme.AppTheme
import kotlinx.coroutines.launch

/** The server's voices a custom role can take. */
private val CustomRoleVoices = listOf("voice_1" to "温柔女声", "voice_2" to "元气少年", "voice_3" to "沉稳男声")

/** The characters; a role the user already chats with opens its chat from here. */
@Composable
fun RoleListScreen(
    onBackClick: () -> Unit,
    onRoleClick: (String) -> Unit,
    onCharacterShareClick: (String) -> Unit,
    onChatClick: (String) -> Unit,
    onCustomRoleFlowClick: () -> Unit,
    viewModel: RoleViewModel = hiltViewModel()
) {
    val roles by viewModel.roles.collectAsState()
    // Keyed on Unit, so roles load once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadRoles() }
    HomePage("角色", onBackClick, actions = { TextButton(onClick = onCustomRoleFlowClick) { Text("创建角色") } }) {
        HomeErrorText(viewModel.errorMessage.collectAsState().value)
        LazyColumn {
            // Keying rows by id keeps each row's state with its role when the list changes;
            // LazyColumn rejects duplicate keys, so ids must be unique.
            items(roles, key = { it.id }) { role ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the name column whatever width the trailing buttons leave,
                    // so a long name cannot push them off the row.
                    Column(Modifier.weight(1f)) { HomeListItem(role.name, role.persona) { onRoleClick(role.id) } }
                    // The chat button appears only for roles that have a chatId, and it passes
                    // that chat id rather than the role id.
                    role.chatId?.let { TextButton(onClick = { onChatClick(it) }) { Text("聊天") } }
                    if (AppFeatureFlags.shareEnabled) TextButton(onClick = { onCharacterShareClick(role.id) }) { Text("分享") }
                }
            }
        }
    }
}

/** A role's profile; with the "chat" action it starts (or reopens) the chat with the role. */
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
    val role by viewModel.role.collectAsState()
    val scope = rememberCoroutineScope()
    // Keyed on roleId, so opening a different role reloads its data; until role is filled, only
    // the error text renders.
    LaunchedEffect(roleId) { viewModel.load(roleId) }
    HomePage("角色资料", onBack) {
        HomeErrorText(viewModel.errorMessage.collectAsState().value)
        role?.let { role ->
            Text(role.name, Modifier.padding(16.dp, 8.dp), style = AppTheme.typography.title)
            Text(role.persona, Modifier.padding(horizontal = 16.dp))
            // Only the exact string "chat" shows the start button; any other action value leaves
            // it out.
            if (action == "chat") {
                // onOpenChat runs only when startChat returns a non-null id; on a null result the
                // screen stays where it is.
                Button(onClick = { scope.launch { viewModel.startChat(role.id)?.let(onOpenChat) } }, Modifier.padding(16.dp)) {
                    Text("开始聊天")
                }
            }
            TextButton(onClick = { onMomentsClick(role.id) }) { Text("TA的动态") }
            if (AppFeatureFlags.shareEnabled) TextButton(onClick = { onShareClick(role.id) }) { Text("分享角色") }
            // Editing is offered only for custom roles.
            if (role.isCustom) TextButton(onClick = { onEditClick(role.id) }) { Text("编辑角色") }
        }
    }
}

/** A role's share card; sharing goes through the system share sheet, the stand-in for the share SDK. */
@Composable
fun CharacterShareScreen(roleId: String, onBack: () -> Unit, viewModel: RoleViewModel = hiltViewModel()) {
    val role by viewModel.role.collectAsState()
    val context = LocalContext.current
    LaunchedEffect(roleId) { viewModel.load(roleId) }
    HomePage("分享角色", onBack) {
        role?.let { role ->
            val text = "我在${BrandConfig.appName}认识了「${role.name}」：${role.persona}"
            Text(text, Modifier.padding(16.dp))
            // ACTION_SEND with text/plain, wrapped in a chooser, lets the user pick any app that
            // accepts plain text.
            Button(onClick = {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                context.startActivity(Intent.createChooser(send, "分享角色"))
            }, Modifier.padding(16.dp)) { Text("分享给好友") }
        }
    }
}

/** Creates the user's own role (roleId null; onDone gets its new chat id), or edits it (onDone after saving). */
@Composable
fun CustomRoleScreen(roleId: String?, onBack: () -> Unit, onDone: (String) -> Unit, viewModel: RoleViewModel = hiltViewModel()) {
    val role by viewModel.role.collectAsState()
    val scope = rememberCoroutineScope()
    // These fields use rememberSaveable so typed text survives configuration changes; for a new
    // role they start empty.
    var name by rememberSaveable { mutableStateOf("") }
    var persona by rememberSaveable { mutableStateOf("") }
    // The default pick is the first entry of CustomRoleVoices.
    var voiceId by rememberSaveable { mutableStateOf(CustomRoleVoices[0].first) }
    // Only an existing role is loaded; with roleId null nothing is fetched and the form starts
    // blank.
    LaunchedEffect(roleId) { if (roleId != null) viewModel.load(roleId) }
    // Each new role value overwrites what the user typed. A role whose voiceId is null keeps the
    // current pick, for example voice_1.
    LaunchedEffect(role) {
        role?.let {
            name = it.name
            persona = it.persona
            voiceId = it.voiceId ?: voiceId
        }
    }
    HomePage(if (roleId == null) "创建角色" else "编辑角色", onBack) {
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth().padding(16.dp, 4.dp), label = { Text("角色名称") })
        OutlinedTextField(persona, { persona = it }, Modifier.fillMaxWidth().padding(16.dp, 4.dp), label = { Text("角色设定") })
        // With voice disabled, the picker is hidden and the save below sends no voice.
        if (AppFeatureFlags.voiceFeatureEnabled) {
            Row {
                CustomRoleVoices.forEach { (id, label) ->
                    TextButton(onClick = { voiceId = id }) { Text(if (id == voiceId) "✓$label" else label) }
                }
            }
        }
        HomeErrorText(viewModel.errorMessage.collectAsState().value)
        Button(onClick = {
            scope.launch {
                // takeIf yields null when voice is off, so a voiceId of "voice_2" becomes null and
                // the role is saved without a voice.
                val voice = voiceId.takeIf { AppFeatureFlags.voiceFeatureEnabled }
                // Name and persona are sent as typed, with no empty check here. Create hands
                // onDone any non-null String that createRole returns; edit calls onDone with
                // roleId only when updateRole returns true.
                if (roleId == null) {
                    viewModel.createRole(name, persona, voice)?.let(onDone)
                } else if (viewModel.updateRole(roleId, name, persona, voice)) {
                    onDone(roleId)
                }
            }
        }, Modifier.padding(16.dp)) { Text(if (roleId == null) "创建" else "保存") }
    }
}
