/*
 * Holds the arguments of one messageList call so the call can be replayed. The constructor stores
 * every value, and each invoke with a Composer and the caller's changed word passes them all back
 * to messageList unchanged. No field is read or reassigned between calls, so a new instance is
 * needed whenever any argument differs. The class is itself a (Composer, Int) -> Any? function, so
 * it can go wherever that function type is accepted.
 */
package com.meldabex.moodly.ui.screens

import androidx.compose.runtime.Composer
import com.meldabex.moodly.data.model.PhoneDoorbell
import com.meldabex.moodly.data.model.StickerLibraryResponse

/**
 * Captures forty-four values once; only composer and changed vary between calls. The three Sets,
 * the six flag words and many callbacks share types, so construction sites must follow this
 * exact order.
 */
class MessageListContent(
    private val characterName: String,
    private val items: List<*>,
    private val characterAvatar: String,
    private val userAvatarUrl: String,
    private val pokeReceiveSuffix: String,
    private val stickerLibrary: StickerLibraryResponse?,
    private val candyEntryEnabled: Boolean,
    private val isQueuedAssistantDeliveryActive: Boolean,
    private val voicePlaybackLocked: Boolean,
    private val youthModeEnabled: Boolean,
    private val imageAccessLoadingIds: Set<*>,
    private val innerOSUnlockLoadingIds: Set<*>,
    private val collapsedInnerOSMessageIds: Set<*>,
    private val hasMoreOlder: Boolean,
    private val regenerationDividerAnchorId: String,
    private val isLoadingOlder: Boolean,
    private val isLoading: Boolean,
    private val chatId: String,
    private val onImageClick: (Any?) -> Any?,
    private val onCharacterAvatarClick: () -> Any?,
    private val onVoiceTranscriptRefresh: (Any?) -> Any?,
    private val onLoadOlder: () -> Any?,
    private val onInnerOSClick: (Any?) -> Any?,
    private val onInnerOSCollapse: (Any?) -> Any?,
    private val phoneDoorbell: PhoneDoorbell,
    private val onPhoneDoorbellClick: () -> Any?,
    private val onPhoneDoorbellImpression: () -> Any?,
    private val onOfficialLinkClick: (Any?) -> Any?,
    private val onVoicePlaybackCharge: (Any?, Any?) -> Any?,
    private val onVoicePlaybackFailed: (Any?, Any?) -> Any?,
    private val onTransferClick: (Any?) -> Any?,
    private val onDeliveryClick: (Any?) -> Any?,
    private val onPokeMessage: (Any?) -> Any?,
    private val onCopyMessage: (Any?) -> Any?,
    private val onQuoteMessage: (Any?) -> Any?,
    private val onRegenerateMessage: (Any?) -> Any?,
    private val onDeleteMessage: (Any?) -> Any?,
    private val onListTap: () -> Any?,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
    private val changed3: Int,
    private val default: Int,
    private val default1: Int,
) : (Composer, Int) -> Any? {
    // The fields go out in their declared order, then the four changed words, then the two default
    // words, with composer and changedByCaller last. The three Sets, many Booleans and the (Any?)
    // -> Any? callbacks share types, so swapping two of them here would still compile and hand
    // each value to the wrong parameter. The result is whatever messageList returns.
    override fun invoke(composer: Composer, changedByCaller: Int): Any? = messageList(characterName, items, characterAvatar, userAvatarUrl, pokeReceiveSuffix, stickerLibrary, candyEntryEnabled, isQueuedAssistantDeliveryActive, voicePlaybackLocked, youthModeEnabled, imageAccessLoadingIds, innerOSUnlockLoadingIds, collapsedInnerOSMessageIds, hasMoreOlder, regenerationDividerAnchorId, isLoadingOlder, isLoading, chatId, onImageClick, onCharacterAvatarClick, onVoiceTranscriptRefresh, onLoadOlder, onInnerOSClick, onInnerOSCollapse, phoneDoorbell, onPhoneDoorbellClick, onPhoneDoorbellImpression, onOfficialLinkClick, onVoicePlaybackCharge, onVoicePlaybackFailed, onTransferClick, onDeliveryClick, onPokeMessage, onCopyMessage, onQuoteMessage, onRegenerateMessage, onDeleteMessage, onListTap, changed, changed1, changed2, changed3, default, default1, composer, changedByCaller)
}
