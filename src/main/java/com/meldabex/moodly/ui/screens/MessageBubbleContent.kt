package com.meldabex.moodly.ui.screens

import androidx.compose.runtime.Composer
import com.meldabex.moodly.data.model.Message
import com.meldabex.moodly.data.model.StickerLibraryResponse

/**
 * Captures twenty-seven values. stickerLibrary may be null. canOpenOfficialLinks sits between the callbacks and the
 * flag words, away from the other Booleans.
 */
class MessageBubbleContent(
    private val message: Message,
    private val characterAvatar: String,
    private val userAvatarUrl: String,
    private val stickerLibrary: StickerLibraryResponse?,
    private val imageAccessLoadingIds: Set<*>,
    private val candyEntryEnabled: Boolean,
    private val onImageClick: (Any?) -> Any?,
    private val onCharacterAvatarClick: () -> Any?,
    private val onVoiceTranscriptRefresh: (Any?) -> Any?,
    private val coordinator: ChatVoicePlaybackCoordinator,
    private val playlistIds: List<*>,
    private val voicePlaybackLocked: Boolean,
    private val onVoicePlaybackCharge: (Any?, Any?) -> Any?,
    private val onVoicePlaybackFailed: (Any?, Any?) -> Any?,
    private val onTransferClick: (Any?) -> Any?,
    private val onDeliveryClick: (Any?) -> Any?,
    private val onPokeMessage: (Any?) -> Any?,
    private val onCopyMessage: (Any?) -> Any?,
    private val onQuoteMessage: (Any?) -> Any?,
    private val onRegenerateMessage: (Any?) -> Any?,
    private val onDeleteMessage: (Any?) -> Any?,
    private val onOfficialLinkClick: (Any?) -> Any?,
    private val canOpenOfficialLinks: Boolean,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
    private val default: Int,
) : (Composer, Int) -> Any? {
    /**
     * The eight (Any?) -> Any? callbacks from onTransferClick to onOfficialLinkClick are interchangeable by type.
     * Only their position ties each one to its parameter in messageBubble.
     */
    override fun invoke(composer: Composer, changedByCaller: Int): Any? = messageBubble(message, characterAvatar, userAvatarUrl, stickerLibrary, imageAccessLoadingIds, candyEntryEnabled, onImageClick, onCharacterAvatarClick, onVoiceTranscriptRefresh, coordinator, playlistIds, voicePlaybackLocked, onVoicePlaybackCharge, onVoicePlaybackFailed, onTransferClick, onDeliveryClick, onPokeMessage, onCopyMessage, onQuoteMessage, onRegenerateMessage, onDeleteMessage, onOfficialLinkClick, canOpenOfficialLinks, changed, changed1, changed2, default, composer, changedByCaller)
}
