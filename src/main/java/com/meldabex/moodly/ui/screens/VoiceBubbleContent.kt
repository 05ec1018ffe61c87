/*
 * Packs the arguments of voiceBubble so the bubble can be passed as a (Composer, Int) content
 * function. Each invoke calls voiceBubble with the captured values, then the Composer and the
 * caller's change word, and nothing is kept between calls.
 */
package com.meldabex.moodly.ui.screens

import androidx.compose.runtime.Composer
import com.meldabex.moodly.data.model.Message

/**
 * bubbleColor and contentColor go to voiceBubble as raw Long values with no conversion here.
 * changed and changed1 are fixed at construction, while changedByCaller comes fresh with each
 * invoke.
 */
class VoiceBubbleContent(
    private val message: Message,
    private val isMine: Boolean,
    private val bubbleColor: Long,
    private val contentColor: Long,
    private val coordinator: ChatVoicePlaybackCoordinator,
    private val playlistIds: List<*>,
    private val voicePlaybackLocked: Boolean,
    private val onVoiceTranscriptRefresh: (Any?) -> Any?,
    private val onVoicePlaybackCharge: (Any?, Any?) -> Any?,
    private val onVoicePlaybackFailed: (Any?, Any?) -> Any?,
    private val onLongPress: () -> Any?,
    private val changed: Int,
    private val changed1: Int,
) : (Composer, Int) -> Any? {
    /**
     * Only position keeps same-typed pairs apart, such as bubbleColor/contentColor and
     * changed/changed1.
     */
    override fun invoke(composer: Composer, changedByCaller: Int): Any? = voiceBubble(message, isMine, bubbleColor, contentColor, coordinator, playlistIds, voicePlaybackLocked, onVoiceTranscriptRefresh, onVoicePlaybackCharge, onVoicePlaybackFailed, onLongPress, changed, changed1, composer, changedByCaller)
}
