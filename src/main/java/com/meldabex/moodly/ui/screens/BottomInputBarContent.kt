package com.meldabex.moodly.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.meldabex.moodly.data.model.StickerLibraryResponse
import com.meldabex.moodly.ui.chat.components.Availability

/**
 * Captures fifty-three values, the most of these holders. quoted and stickerLibrary may be null and are
 * forwarded without checks. Strings, Booleans and index values are interleaved rather than
 * grouped: recordingSeconds follows manualSessionBreakPending, and maxInputLength follows addStickerImageLabel.
 */
class BottomInputBarContent(
    private val canSend: Boolean,
    private val availability: Availability,
    private val voiceFeatureEnabled: Boolean,
    private val text: String,
    private val quoted: QuotedMessage?,
    private val errorMessage: String,
    private val voiceMode: Boolean,
    private val isRecording: Boolean,
    private val stickerPanelVisible: Boolean,
    private val plusPanelVisible: Boolean,
    private val isSendingPhotos: Boolean,
    private val showAvailabilityHint: Boolean,
    private val stickerLibrary: StickerLibraryResponse?,
    private val addStickerDialogVisible: Boolean,
    private val stickerQuery: String,
    private val addStickerName: String,
    private val manualSessionBreakPending: Boolean,
    private val recordingSeconds: Int,
    private val addStickerKeyword: String,
    private val addStickerImageLabel: String,
    private val maxInputLength: Int,
    private val candyEntryEnabled: Boolean,
    private val onToggleVoiceMode: () -> Any?,
    private val onToggleStickerPanel: () -> Any?,
    private val onTogglePlusPanel: () -> Any?,
    private val onStartRecording: () -> Any?,
    private val onCancelRecording: () -> Any?,
    private val onTextChange: (Any?) -> Any?,
    private val onDismissPanels: () -> Any?,
    private val onPickPhotos: () -> Any?,
    private val onCancelQuote: () -> Any?,
    private val onStickerClick: (Any?) -> Any?,
    private val onFinishRecording: () -> Any?,
    private val onStickerQueryChange: (Any?) -> Any?,
    private val onAddStickerNameChange: (Any?) -> Any?,
    private val onAddStickerKeywordChange: (Any?) -> Any?,
    private val onAddStickerClick: () -> Any?,
    private val onConfirmAddSticker: () -> Any?,
    private val onDismissAddSticker: () -> Any?,
    private val onRemoveSticker: (Any?) -> Any?,
    private val onInputFocusChange: (Any?) -> Any?,
    private val onToggleSessionBreak: () -> Any?,
    private val onPoke: () -> Any?,
    private val onOpenWallet: () -> Any?,
    private val onSend: (Any?) -> Any?,
    private val modifier: Modifier,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
    private val changed3: Int,
    private val changed4: Int,
    private val default: Int,
    private val default1: Int,
) : (Composer, Int) -> Any? {
    // All values go by position to bottomInputBar: the callbacks, then modifier and changed to
    // default1, then composer and changedByCaller last. With eleven Booleans, six Strings and twenty-three
    // callbacks of few shapes, a misordered edit compiles silently.
    override fun invoke(composer: Composer, changedByCaller: Int): Any? = bottomInputBar(canSend, availability, voiceFeatureEnabled, text, quoted, errorMessage, voiceMode, isRecording, stickerPanelVisible, plusPanelVisible, isSendingPhotos, showAvailabilityHint, stickerLibrary, addStickerDialogVisible, stickerQuery, addStickerName, manualSessionBreakPending, recordingSeconds, addStickerKeyword, addStickerImageLabel, maxInputLength, candyEntryEnabled, onToggleVoiceMode, onToggleStickerPanel, onTogglePlusPanel, onStartRecording, onCancelRecording, onTextChange, onDismissPanels, onPickPhotos, onCancelQuote, onStickerClick, onFinishRecording, onStickerQueryChange, onAddStickerNameChange, onAddStickerKeywordChange, onAddStickerClick, onConfirmAddSticker, onDismissAddSticker, onRemoveSticker, onInputFocusChange, onToggleSessionBreak, onPoke, onOpenWallet, onSend, modifier, changed, changed1, changed2, changed3, changed4, default, default1, composer, changedByCaller)
}
