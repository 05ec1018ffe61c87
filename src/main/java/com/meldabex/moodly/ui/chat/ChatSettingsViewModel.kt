/*
 * Keeps a chat's settings in a state flow while the user edits and saves them, and turns raw
 * server values into a fixed set of normalized ones. load merges the user's usable cloned voices
 * with the general voice list, then applies the chat's settings or stores the error. edit and
 * selectVoice change the state in place. save sends a snapshot of the state and, on success,
 * replaces the fields with the server's normalized reply.
 */
package com.meldabex.moodly.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.model.ChatItem
import com.meldabex.moodly.data.model.ChatSettingsResponse
import com.meldabex.moodly.data.model.MyVoiceItem
import com.meldabex.moodly.data.model.VoiceOption
import com.meldabex.moodly.data.repository.VoiceRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal const val maxPokeSuffixChars = 60

/**
 * A cloned voice is offered only if its trimmed id is not blank, its provider is not mock or
 * mock_clone (any case), and its status is ready (any case); a blank name falls back to the id, so
 * name "  " with id "v1" shows "v1".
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
 * Replaces every editable field but keeps chatId, voices and saved; a voice id of " " with
 * frequency "often" becomes null and "never".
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

/**
 * Voice is off when there is no usable id or the frequency maps to never, which includes "off" and
 * "none" in any case.
 */
internal fun ChatSettingsResponse.isVoiceDisabled(): Boolean =
    voiceId.normalizeVoiceId() == null || voiceFrequency.normalizeVoiceFrequency() == "never"

/**
 * Unknown, blank or null values fall back to "sometimes": " Often" gives "often", "rarely" gives
 * "sometimes".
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
 * Case-sensitive, unlike the other normalizers, so "WeChat" becomes "action".
 */
internal fun String?.normalizeReplyMode(): String =
    when (this?.trim()) {
        "wechat" -> "wechat"
        "novel" -> "novel"
        else -> "action"
    }

/**
 * Any non-blank value is lowercased and kept without checking it against a set; only null or blank
 * gives "moderate".
 */
internal fun String?.normalizeStickerFrequency(): String =
    this?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: "moderate"

internal fun String?.normalizePokeSuffix(): String =
    this?.trim()?.take(maxPokeSuffixChars) ?: ""

internal fun String?.normalizeChatBackground(): String =
    this?.trim()?.takeIf { it.isNotBlank() } ?: "#FFFFFF"

/**
 * Uses the last eight characters of the trimmed id; a blank id gives "unknown".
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

/** The chat settings page: the settings being edited and the voices to choose from. */
data class ChatSettingsUiState(
    val chatId: String = "",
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
    val saved: Boolean = false
)

@HiltViewModel
class ChatSettingsViewModel @Inject constructor(private val voiceRepository: VoiceRepository) : ViewModel() {
    private val _uiState = MutableStateFlow(ChatSettingsUiState())
    val uiState: StateFlow<ChatSettingsUiState> = _uiState

    /** Loads the chat's settings and the voices, the user's ready ones first. */
    fun load(chatId: String) {
        viewModelScope.launch {
            // A failed fetch counts as an empty list, so the page still loads without voices.
            val myVoices = (voiceRepository.getMyVoices() as? Resource.Success)?.data.orEmpty().mapNotNull { it.toVoiceOption() }
            // distinctBy keeps the first entry for each id, so a cloned voice wins over a catalog
            // voice with the same id.
            val voices = (myVoices + (voiceRepository.getVoices() as? Resource.Success)?.data.orEmpty()).distinctBy { it.id }
            val settings = voiceRepository.getChatSettings(chatId)
            _uiState.update {
                val state = it.copy(chatId = chatId, voices = voices)
                // On failure the earlier settings stay; the message is null if the result is
                // neither Success nor Error.
                if (settings is Resource.Success) state.applySettings(settings.data) else state.copy(settingsError = (settings as? Resource.Error)?.message)
            }
        }
    }

    /**
     * Every change clears saved, so saved only holds while nothing has changed since the last
     * successful save.
     */
    fun edit(change: ChatSettingsUiState.() -> ChatSettingsUiState) = _uiState.update { it.change().copy(saved = false) }

    /** Choosing a voice turns a forced "never" into the default frequency; no voice forces "never". */
    fun selectVoice(voiceId: String?) = edit {
        // Dropping a current "never" lets the normalizer fall back to "sometimes": picking "v2"
        // from never gives "sometimes", and picking null gives "never".
        copy(voiceId = voiceId, voiceFrequency = normalizeVoiceFrequencyForVoice(voiceId, voiceFrequency.takeUnless { it == "never" }))
    }

    fun save() {
        // The state is read before the launch, so edits made while the request runs are not sent,
        // and a successful reply overwrites them.
        val state = _uiState.value
        val settings = ChatSettingsResponse(
            voiceId = state.voiceId,
            voiceFrequency = normalizeVoiceFrequencyForVoice(state.voiceId, state.voiceFrequency),
            imageViewMode = state.imageViewMode,
            replyMode = state.replyMode,
            stickerFrequency = state.stickerFrequency,
            pokeReceiveSuffix = state.pokeReceiveSuffix.normalizePokeSuffix(),
            pokeSendSuffix = state.pokeSendSuffix.normalizePokeSuffix(),
            chatBackground = state.chatBackground
        )
        viewModelScope.launch {
            val result = voiceRepository.saveChatSettings(state.chatId, settings)
            _uiState.update {
                if (result is Resource.Success) it.applySettings(result.data).copy(saved = true) else it.copy(settingsError = (result as? Resource.Error)?.message)
            }
        }
    }
}
