package com.meldabex.moodly.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import com.meldabex.moodly.config.AppFeatureFlags
import com.meldabex.moodly.ui.roles.RoleViewModel
import com.meldabex.moodly.ui.theme.AppTheme
import kotlinx.coroutines.launch

/** The voices a custom role can take (ids of the server's voices), with their labels. */
private val CustomRoleVoices = listOf("voice_1" to "温柔", "voice_2" to "元气", "voice_3" to "沉稳")

/** Creates the user's own role (and its chat); gives the new chat id to onCreated. */
@Composable
fun CustomRoleFlowScreen(
    onBack: () -> Unit,
    onCreated: (String) -> Unit,
    viewModel: RoleViewModel = hiltViewModel()
) {
    val state by viewModel.uiState.collectAsState()
    val scope = rememberCoroutineScope()
    var name by rememberSaveable { mutableStateOf("") }
    var persona by rememberSaveable { mutableStateOf("") }
    var voiceId by rememberSaveable { mutableStateOf(CustomRoleVoices.first().first) }
    CustomRoleForm(
        title = "创建角色",
        name = name,
        onNameChange = { name = it },
        persona = persona,
        onPersonaChange = { persona = it },
        voiceId = voiceId,
        onVoiceChange = { voiceId = it },
        errorMessage = state.errorMessage,
        saving = state.isSaving,
        submitText = "创建",
        onBack = onBack,
        onSubmit = {
            scope.launch {
                val voice = voiceId.takeIf { AppFeatureFlags.voiceFeatureEnabled }
                viewModel.createRole(name, persona, voice)?.let(onCreated)
            }
        }
    )
}

/** Edits the user's own role; onSaved after the server took the change. */
@Composable
fun EditCustomRoleScreen(
    roleId: String,
    onBack: () -> Unit,
    onSaved: () -> Unit,
    viewModel: RoleViewModel = hiltViewModel()
) {
    val state by viewModel.uiState.collectAsState()
    val scope = rememberCoroutineScope()
    var loaded by rememberSaveable { mutableStateOf(false) }
    var name by rememberSaveable { mutableStateOf("") }
    var persona by rememberSaveable { mutableStateOf("") }
    var voiceId by rememberSaveable { mutableStateOf(CustomRoleVoices.first().first) }
    LaunchedEffect(roleId) { if (!loaded) viewModel.load(roleId) }
    // The fields take the role's values once, when it first arrives.
    LaunchedEffect(state.role) {
        val role = state.role
        if (role != null && !loaded) {
            name = role.name
            persona = role.persona
            role.voiceId?.let { voiceId = it }
            loaded = true
        }
    }
    CustomRoleForm(
        title = "编辑角色",
        name = name,
        onNameChange = { name = it },
        persona = persona,
        onPersonaChange = { persona = it },
        voiceId = voiceId,
        onVoiceChange = { voiceId = it },
        errorMessage = state.errorMessage,
        saving = state.isSaving || !loaded,
        submitText = "保存",
        onBack = onBack,
        onSubmit = {
            scope.launch {
                val voice = voiceId.takeIf { AppFeatureFlags.voiceFeatureEnabled }
                if (viewModel.updateRole(roleId, name, persona, voice)) onSaved()
            }
        }
    )
}

@Composable
private fun CustomRoleForm(
    title: String,
    name: String,
    onNameChange: (String) -> Unit,
    persona: String,
    onPersonaChange: (String) -> Unit,
    voiceId: String,
    onVoiceChange: (String) -> Unit,
    errorMessage: String?,
    saving: Boolean,
    submitText: String,
    onBack: () -> Unit,
    onSubmit: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppTheme.colors.background)
    ) {
        HomePageTopBar(title = title, onBack = onBack)
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            OutlinedTextField(
                value = name,
                onValueChange = onNameChange,
                label = { Text("角色名称") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = persona,
                onValueChange = onPersonaChange,
                label = { Text("角色设定") },
                minLines = 3,
                modifier = Modifier.fillMaxWidth()
            )
            if (AppFeatureFlags.voiceFeatureEnabled) {
                Spacer(Modifier.height(12.dp))
                Text(text = "声音", style = AppTheme.typography.bodyStrong, color = AppTheme.colors.textPrimary)
                Row {
                    CustomRoleVoices.forEach { (id, label) ->
                        TextButton(onClick = { onVoiceChange(id) }) {
                            Text(
                                text = label,
                                style = if (id == voiceId) AppTheme.typography.bodyStrong else AppTheme.typography.body,
                                color = if (id == voiceId) AppTheme.colors.primary else AppTheme.colors.textSecondary
                            )
                        }
                    }
                }
            }
            errorMessage?.let { message ->
                Text(text = message, color = AppTheme.colors.error, style = AppTheme.typography.caption)
            }
            Spacer(Modifier.height(16.dp))
            Button(onClick = onSubmit, enabled = !saving, modifier = Modifier.fillMaxWidth()) {
                Text(submitText)
            }
        }
    }
}
