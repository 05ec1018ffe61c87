package com.meldabex.moodly.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.model.ChatItem
import com.meldabex.moodly.data.model.ChatSettingsResponse
import com.meldabex.moodly.data.model.MyVoiceItem
import com.meldabex.moodly.data.model.VoiceOption
import com.meldabex.moodly.data.repository.ChatRepository
import com.meldabex.moodly.data.repository.VoiceRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal const val maxPokeSuffixChars = 60

/**
 * Returns null for a blank id, a "mock" or "mock_clone" provider, or a status other than "ready"
 * (case-insensitive). A blank name falls back to the id.
 */
internal fun MyVoiceItem.toVoiceOption(): VoiceOption? {
    val voiceId = id.trim()
    if (voiceId.isBlank()) return null
    val providerName = provider?.trim()?.lowercase()
    if (providerName == "mock" || providerName == "mock_clone") return null
    if (!status.equals("ready", ignoreCase = true)) return null
    return VoiceOption(
        id = voiceId,
        name = name.trim().ifBlank { voiceId },
        gender = gender,
        previewUrl = previewUrl,
        source = "cloned",
        previewText = sampleText
    )
}

/**
 * The frequency is forced to "never" whenever the voice id is null or blank after trimming,
 * whatever the server sent. The settings error is cleared on each apply.
 */
internal fun ChatSettingsUiState.applySettings(settings: com.meldabex.moodly.data.model.ChatSettingsResponse): ChatSettingsUiState =
    copy(
        voiceId = settings.voiceId.normalizeVoiceId(),
        voiceFrequency = normalizeVoiceFrequencyForVoice(
            voiceId = settings.voiceId.normalizeVoiceId(),
            value = settings.voiceFrequency
        ),
        imageViewMode = settings.imageViewMode,
        replyMode = settings.replyMode.normalizeReplyMode(),
        stickerFrequency = settings.stickerFrequency.normalizeStickerFrequency(),
        pokeReceiveSuffix = settings.pokeReceiveSuffix.normalizePokeSuffix(),
        pokeSendSuffix = settings.pokeSendSuffix.normalizePokeSuffix(),
        chatBackground = settings.chatBackground.normalizeChatBackground(),
        settingsError = null
    )

internal fun String?.normalizeVoiceId(): String? = this?.trim()?.takeIf { it.isNotBlank() }

internal fun ChatSettingsResponse.isVoiceDisabled(): Boolean =
    voiceId.normalizeVoiceId() == null || voiceFrequency.normalizeVoiceFrequency() == "never"

/**
 * "off" and "none" map to "never". Null or unknown values become "sometimes".
 */
internal fun String?.normalizeVoiceFrequency(): String =
    when (this?.trim()?.lowercase()) {
        "never", "off", "none" -> "never"
        "often" -> "often"
        "always" -> "always"
        else -> "sometimes"
    }

internal fun normalizeVoiceFrequencyForVoice(voiceId: String?, value: String?): String =
    if (voiceId.isNullOrBlank()) "never" else value.normalizeVoiceFrequency()

/**
 * The match is case-sensitive, unlike the frequency match, so "WeChat" becomes "action".
 */
internal fun String?.normalizeReplyMode(): String =
    when (this?.trim()) {
        "wechat" -> "wechat"
        "novel" -> "novel"
        else -> "action"
    }

internal fun String?.normalizeStickerFrequency(): String =
    this?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: "moderate"

/**
 * The value is trimmed before the cap, so an 80-character suffix keeps its first 60 characters.
 */
internal fun String?.normalizePokeSuffix(): String =
    this?.trim()?.take(maxPokeSuffixChars) ?: ""

internal fun String?.normalizeChatBackground(): String =
    this?.trim()?.takeIf { it.isNotBlank() } ?: "#FFFFFF"

/**
 * Uses the last 8 characters, so "abc123456789" becomes "23456789".
 */
internal fun String.chatSettingsLogId(): String =
    trim().takeLast(8).ifBlank { "unknown" }

internal fun String?.voiceLogValue(): String =
    this?.trim()?.takeIf { it.isNotBlank() } ?: "none"

internal fun ChatItem.displayCharacterName(): String =
    character_name.takeIf { it.isNotBlank() } ?: "聊天对象"

internal fun logChatVoiceSettings(
    message: String
) {
    // 不输出任何日志。
}

/** The chat settings page: the settings being edited, the voices to choose from, load and save state. */
data class ChatSettingsUiState(
    val chatId: String = "",
    val characterName: String = "聊天对象",
    val isLoading: Boolean = true,
    val isSaving: Boolean = false,
    val voiceId: String? = null,
    val voiceFrequency: String = "never",
    val imageViewMode: String? = null,
    val replyMode: String = "action",
    val stickerFrequency: String = "moderate",
    val pokeReceiveSuffix: String = "",
    val pokeSendSuffix: String = "",
    val chatBackground: String = "#FFFFFF",
    val voices: List<VoiceOption> = emptyList(),
    val settingsError: String? = null,
    val savedMessage: String? = null
)

@HiltViewModel
class ChatSettingsViewModel @Inject constructor(
    private val voiceRepository: VoiceRepository,
    private val chatRepository: ChatRepository
) : ViewModel() {
    private val _uiState = MutableStateFlow(ChatSettingsUiState())
    val uiState: StateFlow<ChatSettingsUiState> = _uiState.asStateFlow()

    /** Loads the chat's settings, its character's name and the voices: the user's ready ones first. */
    fun load(chatId: String) {
        _uiState.update { it.copy(chatId = chatId, isLoading = true, settingsError = null) }
        viewModelScope.launch {
            val chat = chatRepository.getChat(chatId)
            val myVoices = voiceRepository.getMyVoices()
            val serverVoices = voiceRepository.getVoices()
            val settings = voiceRepository.getChatSettings(chatId)
            val voices = ((myVoices as? Resource.Success)?.data.orEmpty().mapNotNull { it.toVoiceOption() } +
                (serverVoices as? Resource.Success)?.data.orEmpty()).distinctBy { it.id }
            _uiState.update { state ->
                val loaded = state.copy(
                    isLoading = false,
                    voices = voices,
                    characterName = (chat as? Resource.Success)?.data?.displayCharacterName() ?: state.characterName
                )
                when (settings) {
                    is Resource.Success -> loaded.applySettings(settings.data)
                    is Resource.Error -> loaded.copy(settingsError = settings.message ?: "聊天设置加载失败")
                    Resource.Loading -> loaded
                }
            }
            logChatVoiceSettings("load chat=${chatId.chatSettingsLogId()} voice=${_uiState.value.voiceId.voiceLogValue()}")
        }
    }

    /** Choosing a voice turns a forced "never" into the default frequency; no voice forces "never". */
    fun selectVoice(voiceId: String?) = edit {
        val id = voiceId.normalizeVoiceId()
        copy(voiceId = id, voiceFrequency = normalizeVoiceFrequencyForVoice(id, voiceFrequency.takeUnless { it == "never" }))
    }

    fun setVoiceFrequency(value: String) = edit { copy(voiceFrequency = normalizeVoiceFrequencyForVoice(voiceId, value)) }

    fun setReplyMode(value: String) = edit { copy(replyMode = value.normalizeReplyMode()) }

    fun setStickerFrequency(value: String) = edit { copy(stickerFrequency = value.normalizeStickerFrequency()) }

    fun setPokeReceiveSuffix(value: String) = edit { copy(pokeReceiveSuffix = value.take(maxPokeSuffixChars)) }

    fun setPokeSendSuffix(value: String) = edit { copy(pokeSendSuffix = value.take(maxPokeSuffixChars)) }

    fun setChatBackground(value: String) = edit { copy(chatBackground = value.normalizeChatBackground()) }

    fun save() {
        val state = _uiState.value
        if (state.chatId.isBlank() || state.isSaving) return
        val settings = ChatSettingsResponse(
            voiceId = state.voiceId.normalizeVoiceId(),
            voiceFrequency = normalizeVoiceFrequencyForVoice(state.voiceId, state.voiceFrequency),
            imageViewMode = state.imageViewMode,
            replyMode = state.replyMode.normalizeReplyMode(),
            stickerFrequency = state.stickerFrequency.normalizeStickerFrequency(),
            pokeReceiveSuffix = state.pokeReceiveSuffix.normalizePokeSuffix(),
            pokeSendSuffix = state.pokeSendSuffix.normalizePokeSuffix(),
            chatBackground = state.chatBackground.normalizeChatBackground()
        )
        _uiState.update { it.copy(isSaving = true, settingsError = null, savedMessage = null) }
        viewModelScope.launch {
            val result = voiceRepository.saveChatSettings(state.chatId, settings)
            _uiState.update { current ->
                when (result) {
                    is Resource.Success -> current.applySettings(result.data).copy(isSaving = false, savedMessage = "已保存")
                    is Resource.Error -> current.copy(isSaving = false, settingsError = result.message ?: "保存失败，请稍后重试")
                    Resource.Loading -> current
                }
            }
            logChatVoiceSettings(
                "save chat=${state.chatId.chatSettingsLogId()} voice=${settings.voiceId.voiceLogValue()} disabled=${settings.isVoiceDisabled()}"
            )
        }
    }

    private fun edit(change: ChatSettingsUiState.() -> ChatSettingsUiState) {
        _uiState.update { it.change().copy(savedMessage = null) }
    }
}
