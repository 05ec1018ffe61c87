package com.meldabex.moodly.ui.chat

/** The paid action a short candy balance stopped; it decides which wallet the prompt opens. */
enum class CandyInsufficientSource(val source: String, val opensVoiceCallWallet: Boolean) {
    Message("chat_message", false),
    ImageAccess("chat_image_access", false),
    InnerOS("chat_inner_os", false),
    VoicePlayback("chat_voice_playback", false),
    VoiceCall("chat_voice_call", true)
}

/** The balances of the chat's quick recharge: candy and the voice call seconds. */
data class QuickCandyRechargeUiState(val balance: Int = 0, val voiceCallSecondsBalance: Int = 0)

/** The chat's voice as the voice call needs it: loaded (its voice id, null when none) or failed. */
sealed interface ChatVoiceConfigResult {
    data object Failed : ChatVoiceConfigResult
    data class Loaded(val voiceId: String?) : ChatVoiceConfigResult
}

/** "hold" keeps the turn's reply until it is committed; "commit" shows it when it comes. */
enum class ReplyOutputGateMode(val wireValue: String) {
    Hold("hold"),
    Commit("commit")
}

/** Sending: the turn is on its way; Holding: its reply came and is kept; then Committed or Discarded. */
enum class ReplyOutputGatePhase {
    Sending,
    Holding,
    Committed,
    Discarded
}
