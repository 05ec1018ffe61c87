package com.meldabex.moodly.ui.screens

import androidx.compose.runtime.Composer
import com.meldabex.moodly.data.model.StickerLibraryResponse

/**
 * Captures sixteen values. stickerLibrary may be null and is forwarded as is, with no check here.
 */
class StickerPanelContent(
    private val stickerLibrary: StickerLibraryResponse?,
    private val addDialogVisible: Boolean,
    private val query: String,
    private val addName: String,
    private val addKeyword: String,
    private val addImageLabel: String,
    private val onStickerClick: (Any?) -> Any?,
    private val onQueryChange: (Any?) -> Any?,
    private val onAddClick: () -> Any?,
    private val onAddNameChange: (Any?) -> Any?,
    private val onAddKeywordChange: (Any?) -> Any?,
    private val onRemoveSticker: (Any?) -> Any?,
    private val onConfirmAdd: () -> Any?,
    private val onDismissAdd: () -> Any?,
    private val changed: Int,
    private val changed1: Int,
) : (Composer, Int) -> Any? {
    /**
     * query to addImageLabel, and the callbacks of matching shape, are tied to stickerPanel only by
     * position.
     */
    override fun invoke(composer: Composer, changedByCaller: Int): Any? = stickerPanel(stickerLibrary, addDialogVisible, query, addName, addKeyword, addImageLabel, onStickerClick, onQueryChange, onAddClick, onAddNameChange, onAddKeywordChange, onRemoveSticker, onConfirmAdd, onDismissAdd, changed, changed1, composer, changedByCaller)
}
