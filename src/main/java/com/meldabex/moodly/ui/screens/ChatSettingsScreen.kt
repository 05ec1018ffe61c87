package com.meldabex.moodly.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.meldabex.moodly.config.AppFeatureFlags
import com.meldabex.moodly.ui.chat.ChatSettingsViewModel
import com.meldabex.moodly.ui.chat.maxPokeSuffixChars
import com.meldabex.moodly.ui.theme.AppTheme

private val voiceFrequencyChoices = listOf("never" to "从不", "sometimes" to "偶尔", "often" to "经常", "always" to "总是")
private val replyModeChoices = listOf("action" to "动作描写", "wechat" to "微信聊天", "novel" to "小说叙述")
private val stickerFrequencyChoices = listOf("none" to "不发", "low" to "较少", "moderate" to "适中", "high" to "较多")
private val chatBackgroundChoices = listOf("#FFFFFF" to "白色", "#FFF4E6" to "暖杏", "#EAF4FF" to "浅蓝", "#F3EEFF" to "淡紫")

/** The chat's settings: voice, voice frequency, reply mode, sticker frequency, poke suffixes, background. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChatSettingsScreen(
    chatId: String,
    onBack: () -> Unit,
    onOpenMyVoices: () -> Unit,
    viewModel: ChatSettingsViewModel = hiltViewModel()
) {
    val state by viewModel.uiState.collectAsState()
    LaunchedEffect(chatId) { viewModel.load(chatId) }

    Column(Modifier.fillMaxSize().background(AppTheme.colors.background)) {
        VoicePageTopBar(title = "聊天设置", onBack = onBack)
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            Text(text = "与${state.characterName}的聊天", style = AppTheme.typography.title, color = AppTheme.colors.textPrimary)
            if (state.isLoading) {
                Text(text = "加载中…", style = AppTheme.typography.body, color = AppTheme.colors.textSecondary)
            }
            state.settingsError?.let { error ->
                Text(text = error, style = AppTheme.typography.body, color = AppTheme.colors.error)
                TextButton(onClick = { viewModel.load(chatId) }) { Text("重试") }
            }

            // The voice choices exist only while the voice feature is on.
            if (AppFeatureFlags.voiceFeatureEnabled) {
                SettingsSectionTitle("音色")
                FlowRow {
                    VoiceChoiceChip(text = "不使用音色", selected = state.voiceId == null, onClick = { viewModel.selectVoice(null) })
                    state.voices.forEach { voice ->
                        VoiceChoiceChip(text = voice.name, selected = state.voiceId == voice.id, onClick = { viewModel.selectVoice(voice.id) })
                    }
                }
                TextButton(onClick = onOpenMyVoices) { Text("我的音色") }

                SettingsSectionTitle("语音频率")
                if (state.voiceId == null) {
                    Text(text = "先选择音色才能发语音", style = AppTheme.typography.caption, color = AppTheme.colors.textSecondary)
                }
                FlowRow {
                    voiceFrequencyChoices.forEach { (value, label) ->
                        VoiceChoiceChip(text = label, selected = state.voiceFrequency == value, onClick = { viewModel.setVoiceFrequency(value) })
                    }
                }
            }

            SettingsSectionTitle("回复模式")
            FlowRow {
                replyModeChoices.forEach { (value, label) ->
                    VoiceChoiceChip(text = label, selected = state.replyMode == value, onClick = { viewModel.setReplyMode(value) })
                }
            }

            SettingsSectionTitle("表情包频率")
            FlowRow {
                stickerFrequencyChoices.forEach { (value, label) ->
                    VoiceChoiceChip(text = label, selected = state.stickerFrequency == value, onClick = { viewModel.setStickerFrequency(value) })
                }
            }

            SettingsSectionTitle("戳一戳")
            OutlinedTextField(
                value = state.pokeReceiveSuffix,
                onValueChange = viewModel::setPokeReceiveSuffix,
                label = { Text("被戳时的后缀") },
                supportingText = { Text("${state.pokeReceiveSuffix.length}/$maxPokeSuffixChars") },
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = state.pokeSendSuffix,
                onValueChange = viewModel::setPokeSendSuffix,
                label = { Text("戳对方时的后缀") },
                supportingText = { Text("${state.pokeSendSuffix.length}/$maxPokeSuffixChars") },
                modifier = Modifier.fillMaxWidth()
            )

            SettingsSectionTitle("聊天背景")
            FlowRow {
                chatBackgroundChoices.forEach { (value, label) ->
                    VoiceChoiceChip(
                        text = label,
                        selected = state.chatBackground.equals(value, ignoreCase = true),
                        onClick = { viewModel.setChatBackground(value) }
                    )
                }
            }

            Button(
                onClick = viewModel::save,
                enabled = !state.isLoading && !state.isSaving,
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp)
            ) {
                Text(if (state.isSaving) "保存中…" else "保存")
            }
            state.savedMessage?.let { saved ->
                Text(text = saved, style = AppTheme.typography.body, color = AppTheme.colors.success)
            }
        }
    }
}

@Composable
private fun SettingsSectionTitle(text: String) {
    Text(
        text = text,
        style = AppTheme.typography.bodyStrong,
        color = AppTheme.colors.textPrimary,
        modifier = Modifier.padding(top = 16.dp, bottom = 8.dp)
    )
}
