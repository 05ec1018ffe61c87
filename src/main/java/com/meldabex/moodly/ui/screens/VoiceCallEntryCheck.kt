/*
 * Handles the first step of starting a voice call from the chat header. It checks this chat's
 * voice config through the view model and, on failure, logs the reason and shows a toast or the
 * missing-voice dialog. On success it asks for fresh balances, raises the entry-sheet flag and
 * logs that the sheet was shown. Its events use entrance chat_header, while VoiceCallEntryAction
 * uses entry_sheet. Unlike that class, it never clears the sheet flag.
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

internal class VoiceCallEntryCheck(
    private val viewModel: ChatDetailViewModel,
    private val chatId: String,
    private val context: Context,
    private val chatSummaryState: State<ChatItem?>,
    private val showMissingVoiceForCallDialogState: MutableState<Boolean>,
    private val showVoiceCallEntrySheetState: MutableState<Boolean>,
    private val quickCandyRechargeState: State<QuickCandyRechargeUiState>
) {
    /**
     * Suspends on ensureChatVoiceConfig, so callers must run it inside a coroutine.
     */
    suspend fun execute() {
        when (val voiceConfigResult = viewModel.ensureChatVoiceConfig(chatId)) {
            ChatVoiceConfigResult.Failed -> {
                GlobalAnalytics.trackEvent(
                    "voice_call_entry_result",
                    mapOf(
                        "page" to "chat_detail",
                        "source" to "voice_call",
                        "entrance" to "chat_header",
                        "chat_id" to chatId,
                        "character_id" to chatSummaryState.value?.character_uid.orEmpty(),
                        "result" to "fail",
                        "fail_reason" to "voice_config_load_failed"
                    )
                )
                // The failure path only logs and shows a toast; no sheet or dialog flag changes.
                Toast.makeText(context, "音色配置加载失败，请稍后重试", Toast.LENGTH_SHORT).show()
            }

            is ChatVoiceConfigResult.Loaded -> {
                // Null, empty or blank voiceId is treated as no voice, the same rule
                // VoiceCallEntryAction applies.
                if (voiceConfigResult.voiceId.isNullOrBlank()) {
                    GlobalAnalytics.trackEvent(
                        "voice_call_entry_result",
                        mapOf(
                            "page" to "chat_detail",
                            "source" to "voice_call",
                            "entrance" to "chat_header",
                            "chat_id" to chatId,
                            "character_id" to chatSummaryState.value?.character_uid.orEmpty(),
                            "result" to "fail",
                            "fail_reason" to "missing_voice"
                        )
                    )
                    showMissingVoiceForCallDialogState.value = true
                } else {
                    // Both refreshes are requested before the sheet flag is set, so the sheet can
                    // show the newest balances once they arrive.
                    viewModel.refreshVoiceCallSecondsBalance()
                    viewModel.refreshQuickCandyBalance()
                    showVoiceCallEntrySheetState.value = true
                    // The logged voice_call_seconds_balance is the value quickCandyRechargeState
                    // holds at this point. It may predate the refresh requested just above.
                    GlobalAnalytics.trackEvent(
                        "voice_call_entry_sheet_show",
                        mapOf(
                            "page" to "chat_detail",
                            "source" to "voice_call",
                            "entrance" to "chat_header",
                            "chat_id" to chatId,
                            "character_id" to chatSummaryState.value?.character_uid.orEmpty(),
                            "voice_call_seconds_balance" to quickCandyRechargeState.value.voiceCallSecondsBalance
                        )
                    )
                }
            }
        }
    }
}
