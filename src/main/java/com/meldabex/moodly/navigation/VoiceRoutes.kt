/*
 * Voice and chat-settings destinations drawn inline with Compose. VoiceCallMockRoute starts a call
 * through VoiceCallViewModel and renders its uiState. When the call finishes, it reports the end
 * and leaves either toward the wallet flow or back to the chat. ChatSettingsRoute loads one chat's
 * settings and sends every choice through ChatSettingsViewModel.edit until save. MyVoicesRoute
 * lists the user's voices. Both voice pages close themselves when their voice flags are off.
 */
package com.meldabex.moodly.navigation

import android.Manifest
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import com.meldabex.moodly.config.AppFeatureFlags
import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.ui.auth.AuthViewModel
import com.meldabex.moodly.ui.chat.ChatSettingsViewModel
import com.meldabex.moodly.ui.chat.maxPokeSuffixChars
import com.meldabex.moodly.ui.chat.normalizeChatBackground
import com.meldabex.moodly.ui.chat.normalizeReplyMode
import com.meldabex.moodly.ui.chat.normalizeStickerFrequency
import com.meldabex.moodly.ui.chat.normalizeVoiceFrequencyForVoice
import com.meldabex.moodly.ui.screens.VoicePageTopBar
import com.meldabex.moodly.ui.theme.AppTheme
import com.meldabex.moodly.ui.voice.VoiceCallViewModel
import com.meldabex.moodly.ui.voice.VoiceLibraryViewModel

/** The voice call of voice_call_mock/{chatId}; its end goes back to the chat, or to the wallet when the balance ran out. */
@Composable
internal fun AnimatedContentScope.VoiceCallMockRoute(navController: NavHostController) {
    val arguments = currentEntry().arguments
    // With either flag off, the page pops itself from an effect rather than during composition. It
    // then returns before any view model or launcher is created.
    if (!AppFeatureFlags.voiceFeatureEnabled || !AppFeatureFlags.voiceCallEntryEnabled) {
        LaunchedEffect(Unit) { navController.popBackStack() }
        return
    }
    val chatId = Uri.decode(arguments?.getString("chatId").orEmpty())
    // A blank or missing role name shows as "TA".
    val roleName = Uri.decode(arguments?.getString("roleName").orEmpty()).ifBlank { "TA" }
    val viewModel: VoiceCallViewModel = hiltViewModel()
    val state by viewModel.uiState.collectAsState()
    var input by rememberSaveable { mutableStateOf("") }
    // On grant, recording starts. On refusal nothing happens and the call continues.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) viewModel.startRecording()
    }
    // Starts the call once for this chatId; recompositions do not start it again.
    LaunchedEffect(chatId) { viewModel.start(chatId) }
    // Runs each time finished changes and does nothing until it is true. The end data, when
    // present, is delivered first, and then exactly one navigation is made.
    LaunchedEffect(state.finished) {
        if (!state.finished) return@LaunchedEffect
        state.ended?.let {
            navController.deliverVoiceCallEnded(it.paymentSource, it.balanceSeconds, it.candyCharged, it.chargedSeconds, it.durationSeconds, it.eventId)
        }
        if (state.outOfBalance) {
            // isVipActive comes from the route query and is false when missing. The helper uses it
            // to pick between wallet and subscription.
            navController.navigateToVoiceCallWalletOrSubscriptionFromCall("voice_call", arguments?.getBoolean("isVipActive") ?: false)
        } else {
            navController.popBackStack()
        }
    }
    // Back hangs up instead of popping. Leaving then goes through the finished effect above, the
    // same path the hang-up button takes.
    BackHandler { viewModel.hangUp() }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text(roleName, style = AppTheme.typography.title)
        Text(
            when {
                // Elapsed seconds are split into minutes and seconds, so 125 shows as 02:05.
                // Without a session, a null status means still connecting, and any other status
                // means the call did not connect.
                state.sessionId != null -> "通话中 %02d:%02d".format(state.elapsedSeconds / 60, state.elapsedSeconds % 60)
                state.status == null -> "连接中…"
                else -> "未接通"
            }
        )
        state.lines.forEach { Text((if (it.fromUser) "我：" else "$roleName：") + it.text, Modifier.padding(vertical = 4.dp)) }
        state.status?.let { Text(it, color = AppTheme.colors.error) }
        if (state.sessionId == null) {
            // Before a session exists, this button appears only once a status is set, and it hangs
            // up. Its label offers a top-up when the balance ran out.
            if (state.status != null) Button(onClick = { viewModel.hangUp() }) { Text(if (state.outOfBalance) "去充值" else "返回") }
        } else {
            OutlinedTextField(input, { input = it }, Modifier.fillMaxWidth(), label = { Text("输入想说的话") })
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The text is trimmed before sending and the field is cleared at once. Sending is
                // enabled only for non-blank input while the view model is not busy.
                Button(onClick = { viewModel.sendText(input.trim()).also { input = "" } }, enabled = input.isNotBlank() && !state.busy) { Text("发送") }
                // While recording, this button stops and sends, and it stays enabled even when
                // busy so a recording can be finished. Otherwise it asks for the microphone
                // permission first.
                Button(
                    onClick = { if (state.recording) viewModel.stopRecordingAndSend() else permission.launch(Manifest.permission.RECORD_AUDIO) },
                    enabled = state.recording || !state.busy
                ) { Text(if (state.recording) "说完了" else "说话") }
                Button(onClick = { viewModel.hangUp() }) { Text("挂断") }
            }
        }
    }
}

@Composable
internal fun AnimatedContentScope.ChatSettingsRoute(authViewModel: AuthViewModel?, navController: NavHostController) {
    val chatId = Uri.decode(currentEntry().arguments?.getString("chatId").orEmpty())
    val viewModel: ChatSettingsViewModel = hiltViewModel()
    val state by viewModel.uiState.collectAsState()
    LaunchedEffect(chatId) { viewModel.load(chatId) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        VoicePageTopBar("聊天设置", { navController.popBackStack() })
        state.settingsError?.let { Text(it, color = AppTheme.colors.error) }
        if (AppFeatureFlags.voiceFeatureEnabled) {
            // The first choice carries a null id, which stands for no voice; the loaded voices
            // follow by id. Voice options appear only while the voice flag is on.
            SettingChoices("音色", listOf(null to "不使用音色") + state.voices.map { it.id to it.name }, state.voiceId, viewModel::selectVoice)
            // The chosen frequency passes through normalizeVoiceFrequencyForVoice together with
            // the voiceId of the state being edited, so the stored value depends on the selected
            // voice.
            SettingChoices(
                "语音频率", listOf("never" to "从不", "sometimes" to "偶尔", "often" to "经常", "always" to "总是"), state.voiceFrequency
            ) { viewModel.edit { copy(voiceFrequency = normalizeVoiceFrequencyForVoice(voiceId, it)) } }
        }
        SettingChoices("回复模式", listOf("action" to "动作描写", "wechat" to "微信聊天", "novel" to "小说叙述"), state.replyMode) {
            viewModel.edit { copy(replyMode = it.normalizeReplyMode()) }
        }
        SettingChoices(
            "表情包频率", listOf("none" to "不发", "low" to "较少", "moderate" to "适中", "high" to "较多"), state.stickerFrequency
        ) { viewModel.edit { copy(stickerFrequency = it.normalizeStickerFrequency()) } }
        // Each change is cut to maxPokeSuffixChars characters before it reaches the state, so
        // longer pasted text is truncated rather than refused.
        OutlinedTextField(
            state.pokeReceiveSuffix, { text -> viewModel.edit { copy(pokeReceiveSuffix = text.take(maxPokeSuffixChars)) } },
            Modifier.fillMaxWidth(), label = { Text("被戳时的后缀") }
        )
        OutlinedTextField(
            state.pokeSendSuffix, { text -> viewModel.edit { copy(pokeSendSuffix = text.take(maxPokeSuffixChars)) } },
            Modifier.fillMaxWidth(), label = { Text("戳对方时的后缀") }
        )
        // The values are colour strings, and each passes through normalizeChatBackground before it
        // is stored.
        SettingChoices("聊天背景", listOf("#FFFFFF" to "白色", "#FFF4E6" to "暖杏", "#EAF4FF" to "浅蓝"), state.chatBackground) {
            viewModel.edit { copy(chatBackground = it.normalizeChatBackground()) }
        }
        Button(onClick = viewModel::save, modifier = Modifier.fillMaxWidth()) { Text(if (state.saved) "已保存" else "保存") }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SettingChoices(title: String, choices: List<Pair<String?, String>>, selected: String?, onSelect: (String?) -> Unit) {
    Text(title, style = AppTheme.typography.bodyStrong, modifier = Modifier.padding(top = 12.dp))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        choices.forEach { (value, label) -> FilterChip(value == selected, { onSelect(value) }, { Text(label) }) }
    }
}

@Composable
internal fun AnimatedContentScope.MyVoicesRoute(navController: NavHostController) {
    // Same flag guard as the call page: pop from an effect, then return before the view model
    // exists.
    if (!AppFeatureFlags.voiceFeatureEnabled) {
        LaunchedEffect(Unit) { navController.popBackStack() }
        return
    }
    val viewModel: VoiceLibraryViewModel = hiltViewModel()
    val voices by viewModel.myVoices.collectAsState()
    LaunchedEffect(Unit) { viewModel.loadMyVoices() }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        VoicePageTopBar("我的音色", { navController.popBackStack() })
        when (val result = voices) {
            Resource.Loading -> Text("加载中…")
            is Resource.Error -> Text(result.message ?: "音色加载失败", color = AppTheme.colors.error)
            is Resource.Success -> {
                // An empty list shows a hint, and the forEach below then draws nothing.
                if (result.data.isEmpty()) Text("还没有音色")
                result.data.forEach { voice ->
                    TextButton(onClick = { navController.navigate(Screen.VoiceDetail.createRoute(voice.id)) }) {
                        Text(voice.name)
                        // Only the status "ready" counts as usable; any other value shows as not
                        // ready.
                        Text(if (voice.status == "ready") " · 可用" else " · 未就绪", color = AppTheme.colors.textSecondary)
                    }
                }
            }
        }
    }
}
