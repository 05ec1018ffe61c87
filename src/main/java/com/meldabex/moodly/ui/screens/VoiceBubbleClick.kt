/*
 * Captures the fifteen inputs of a voice bubble tap and, when invoked with no arguments, passes
 * them all to voiceBubbleClick, so the tap can be given as a () -> Any? handler. Every field is a
 * val, so only the two MutableState holders can carry a value that changed after the handler was
 * built.
 */
package com.meldabex.moodly.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.meldabex.moodly.data.model.Message
import kotlinx.coroutines.CoroutineScope

/**
 * isEnabled, isLocked and isPlaying are taken when the handler is built, so a tap hands on those
 * values even if the screen's own values have moved on since.
 */
class VoiceBubbleClick(
    private val isEnabled: Boolean,
    private val coordinator: ChatVoicePlaybackCoordinator,
    private val message: Message,
    private val isMine: Boolean,
    private val isLocked: Boolean,
    private val scope: CoroutineScope,
    private val mediaUrl: String,
    private val isPlaying: Boolean,
    private val playlistIds: List<*>,
    private val durationSeconds: Double?,
    private val onVoicePlaybackCharge: (Any?, Any?) -> Any?,
    private val onVoicePlaybackFailed: (Any?, Any?) -> Any?,
    private val context: Context,
    private val chargePendingState: MutableState<*>,
    private val playbackFailedState: MutableState<*>,
) : () -> Any? {
    /**
     * Argument order must match voiceBubbleClick. The four Booleans and the two MutableStates
     * share types, so a swap would still compile.
     */
    override fun invoke(): Any? = voiceBubbleClick(isEnabled, coordinator, message, isMine, isLocked, scope, mediaUrl, isPlaying, playlistIds, durationSeconds, onVoicePlaybackCharge, onVoicePlaybackFailed, context, chargePendingState, playbackFailedState)
}
