/*
 * Holds every value of the chat input row and, when invoked with a composer and a changed word,
 * passes them all in declared order to ChatDetailScreen.chatInputRow, reading or altering none of
 * them on the way, so the row can run wherever a two-argument function is expected.
 */
package com.meldabex.moodly.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** The input row's values, handed to [ChatDetailScreen.chatInputRow] with the composer. */
class ChatInputRowContent(
    val text: String?,
    val enabled: Boolean,
    val voiceFeatureEnabled: Boolean,
    val voiceMode: Boolean,
    val isRecording: Boolean,
    val isSending: Boolean,
    val recordingSeconds: Int,
    val onTextChange: Function1<*, *>?,
    val onSend: Function1<*, *>?,
    val onToggleVoiceMode: Function0<*>?,
    val onToggleStickerPanel: Function0<*>?,
    val onTogglePlusPanel: Function0<*>?,
    val onStartRecording: Function0<*>?,
    val onCancelRecording: Function0<*>?,
    val onFocusChange: Function1<*, *>?,
    val maxLength: Int,
    val onFinishRecording: Function0<*>?,
    val modifier: Modifier?,
    val changed: Int,
    val changed1: Int,
    val default: Int,
) : Function2<Any?, Any?, Any?> {

    /**
     * Both arguments are typed Any? to fit Function2, and the casts below throw ClassCastException
     * unless the caller passes a Composer and an Int.
     */
    override fun invoke(composer: Any?, changedByCaller: Any?): Any? {
        // The order must match chatInputRow's parameters: many neighbours share a type (the
        // Boolean flags, the Function0 callbacks), so a swap still compiles but hands on the wrong
        // value.
        return ChatDetailScreen.chatInputRow(
            text, enabled, voiceFeatureEnabled, voiceMode, isRecording, isSending, recordingSeconds,
            onTextChange, onSend, onToggleVoiceMode, onToggleStickerPanel, onTogglePlusPanel,
            onStartRecording, onCancelRecording, onFocusChange, maxLength, onFinishRecording, modifier,
            changed, changed1, default, composer as Composer, changedByCaller as Int
        )
    }
}
