/*
 * Holds every value of the chat bottom bar, using nullable types and raw function types. When
 * invoked with a composer and the caller's change flags, it forwards them by position to
 * ChatDetailScreen.chatBottomBar. That function turns null strings into empty ones, a null
 * availability into Available and null callbacks into no-ops before building
 * BottomInputBarContent, so this holder can carry nulls the inner one cannot. The constructor
 * order is the call order. With many Booleans, Strings and same-shaped callbacks in a row,
 * swapping two of them still compiles.
 */
package com.meldabex.moodly.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.meldabex.moodly.data.model.StickerLibraryResponse
import com.meldabex.moodly.ui.chat.components.Availability

/** The bottom bar's values, some nullable, handed to [ChatDetailScreen.chatBottomBar] with the composer. */
class ChatBottomBarContent(
    val canSend: Boolean,
    val availability: Availability?,
    val voiceFeatureEnabled: Boolean,
    val text: String?,
    val quoted: QuotedMessage?,
    val errorMessage: String?,
    val voiceMode: Boolean,
    val isRecording: Boolean,
    val stickerPanelVisible: Boolean,
    val plusPanelVisible: Boolean,
    val isSendingPhotos: Boolean,
    val showAvailabilityHint: Boolean,
    val stickerLibrary: StickerLibraryResponse?,
    val addStickerDialogVisible: Boolean,
    val stickerQuery: String?,
    val addStickerName: String?,
    val manualSessionBreakPending: Boolean,
    val recordingSeconds: Int,
    val addStickerKeyword: String?,
    val addStickerImageLabel: String?,
    val maxInputLength: Int,
    val candyEntryEnabled: Boolean,
    val onToggleVoiceMode: Function0<*>?,
    val onToggleStickerPanel: Function0<*>?,
    val onTogglePlusPanel: Function0<*>?,
    val onStartRecording: Function0<*>?,
    val onCancelRecording: Function0<*>?,
    val onTextChange: Function1<*, *>?,
    val onDismissPanels: Function0<*>?,
    val onPickPhotos: Function0<*>?,
    val onCancelQuote: Function0<*>?,
    val onStickerClick: Function1<*, *>?,
    val onFinishRecording: Function0<*>?,
    val onStickerQueryChange: Function1<*, *>?,
    val onAddStickerNameChange: Function1<*, *>?,
    val onAddStickerKeywordChange: Function1<*, *>?,
    val onAddStickerClick: Function0<*>?,
    val onConfirmAddSticker: Function0<*>?,
    val onDismissAddSticker: Function0<*>?,
    val onRemoveSticker: Function1<*, *>?,
    val onInputFocusChange: Function1<*, *>?,
    val onToggleSessionBreak: Function0<*>?,
    val onPoke: Function0<*>?,
    val onOpenWallet: Function0<*>?,
    val onSend: Function1<*, *>?,
    val modifier: Modifier?,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val changed3: Int,
    val changed4: Int,
    val default: Int,
    val default1: Int,
) : Function2<Any?, Any?, Any?> {

    // Because this overrides Function2 with Any? parameters, the two casts are checked at call
    // time. composer must be a Composer and changedByCaller a non-null Int, or the cast throws
    // before chatBottomBar runs. The chat screen invokes it with currentComposer and 0.
    override fun invoke(composer: Any?, changedByCaller: Any?): Any? {
        return ChatDetailScreen.chatBottomBar(
            canSend, availability, voiceFeatureEnabled, text, quoted, errorMessage, voiceMode, isRecording,
            stickerPanelVisible, plusPanelVisible, isSendingPhotos, showAvailabilityHint, stickerLibrary,
            addStickerDialogVisible, stickerQuery, addStickerName, manualSessionBreakPending,
            recordingSeconds, addStickerKeyword, addStickerImageLabel, maxInputLength, candyEntryEnabled,
            onToggleVoiceMode, onToggleStickerPanel, onTogglePlusPanel, onStartRecording, onCancelRecording,
            onTextChange, onDismissPanels, onPickPhotos, onCancelQuote, onStickerClick, onFinishRecording,
            onStickerQueryChange, onAddStickerNameChange, onAddStickerKeywordChange, onAddStickerClick,
            onConfirmAddSticker, onDismissAddSticker, onRemoveSticker, onInputFocusChange,
            onToggleSessionBreak, onPoke, onOpenWallet, onSend, modifier, changed, changed1, changed2,
            changed3, changed4, default, default1, composer as Composer, changedByCaller as Int
        )
    }
}
