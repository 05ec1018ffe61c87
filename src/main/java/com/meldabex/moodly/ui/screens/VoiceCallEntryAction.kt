/*
 * Handles the confirm step of the voice call entry sheet. It asks the view model to ensure this
 * chat's voice config, then closes the sheet and takes one of three outcomes: a toast when loading
 * fails, the missing-voice dialog when no voice is set, or opening the voice call. Each outcome
 * logs a voice_call_entry_result event tagged with entrance entry_sheet. Character data and
 * balance are read from the passed-in Compose state holders when each outcome runs.
 */
package com.meldabex.moodly.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.meldabex.moodly.data.model.ChatItem
import com.meldabex.moodly.integration.analytics.GlobalAnalytics
import com.meldabex.moodly.ui.chat.ChatDetailViewModel
import com.meldabex.moodly.ui.chat.ChatVoiceConfigResult
import com.meldabex.moodly.ui.chat.QuickCandyRechargeUiState

internal class VoiceCallEntryAction(
    private val viewModel: ChatDetailViewModel,
    private val chatId: String,
    private val context: Context,
    private val onOpenVoiceCall: (characterName: String, characterAvatar: String, candyBalance: Int, isVip: Boolean) -> Unit,
    private val isCurrentUserVipActive: Boolean,
    private val showVoiceCallEntrySheetState: MutableState<Boolean>,
    private val chatSummaryState: State<ChatItem?>,
    private val showMissingVoiceForCallDialogState: MutableState<Boolean>,
    private val quickCandyRechargeState: State<QuickCandyRechargeUiState>
) {
    /**
     * Suspends on ensureChatVoiceConfig, so it has to be launched from a coroutine scope rather
     * than called directly from a click handler.
     */
    suspend fun execute() {
        when (val voiceConfigResult = viewModel.ensureChatVoiceConfig(chatId)) {
            ChatVoiceConfigResult.Failed -> {
                showVoiceCallEntrySheetState.value = false
                // When the chat summary has not loaded yet, character_id is logged as an empty
                // string rather than being left out.
                GlobalAnalytics.trackEvent(
                    "voice_call_entry_result",
                    mapOf(
                        "page" to "chat_detail",
                        "source" to "voice_call",
                        "entrance" to "entry_sheet",
                        "chat_id" to chatId,
                        "character_id" to chatSummaryState.value?.character_uid.orEmpty(),
                        "result" to "fail",
                        "fail_reason" to "voice_config_load_failed"
                    )
                )
                // Only a short toast is shown here and nothing is retried, so the user has to
                // start the entry again.
                Toast.makeText(context, "音色配置加载失败，请稍后重试", Toast.LENGTH_SHORT).show()
            }

            is ChatVoiceConfigResult.Loaded -> {
                // A voiceId that loaded but is null, empty or whitespace-only counts as missing,
                // so a config like "  " leads to the dialog rather than the call.
                if (voiceConfigResult.voiceId.isNullOrBlank()) {
                    // The sheet is closed before the dialog flag is raised, so the sheet and the
                    // missing-voice dialog are not both shown.
                    showVoiceCallEntrySheetState.value = false
                    showMissingVoiceForCallDialogState.value = true
                    GlobalAnalytics.trackEvent(
                        "voice_call_entry_result",
                        mapOf(
                            "page" to "chat_detail",
                            "source" to "voice_call",
                            "entrance" to "entry_sheet",
                            "chat_id" to chatId,
                            "character_id" to chatSummaryState.value?.character_uid.orEmpty(),
                            "result" to "fail",
                            "fail_reason" to "missing_voice"
                        )
                    )
                } else {
                    showVoiceCallEntrySheetState.value = false
                    GlobalAnalytics.trackEvent(
                        "voice_call_entry_result",
                        mapOf(
                            "page" to "chat_detail",
                            "source" to "voice_call",
                            "entrance" to "entry_sheet",
                            "chat_id" to chatId,
                            "character_id" to chatSummaryState.value?.character_uid.orEmpty(),
                            "result" to "success",
                            "target_page" to "voice_call"
                        )
                    )
                    // Name and avatar become empty strings when the summary is null. The balance
                    // passed is whatever quickCandyRechargeState holds at this moment.
                    onOpenVoiceCall(
                        chatSummaryState.value?.character_name.orEmpty(),
                        chatSummaryState.value?.character_avatar.orEmpty(),
                        quickCandyRechargeState.value.balance,
                        isCurrentUserVipActive
                    )
                }
            }
        }
    }
}
