package com.meldabex.moodly.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.meldabex.moodly.data.model.Message
import kotlinx.coroutines.CoroutineScope

/**
 * Can be passed wherever a no-argument function is expected. Each call forwards the same fifteen
 * values captured at construction.
 */
class ChatDetailScreenLambda107(
    private val isEnabled: Boolean,
    private val coordinator: ChatVoicePlaybackCoordinator,
    private val message: Message,
    private val isMine: Boolean,
    private val isSelected: Boolean,
    private val scope: CoroutineScope,
    private val text: String,
    private val isPlaying: Boolean,
    private val items: List<*>,
    private val duration: Double?,
    private val onFirst: (Any?, Any?) -> Any?,
    private val onSecond: (Any?, Any?) -> Any?,
    private val context: Context,
    private val state: MutableState<*>,
    private val state1: MutableState<*>,
) : () -> Any? {
    /**
     * Argument order must match chatDetailAction107. The four Booleans and the two MutableStates
     * share types, so a swap would still compile.
     */
    override fun invoke(): Any? = chatDetailAction107(isEnabled, coordinator, message, isMine, isSelected, scope, text, isPlaying, items, duration, onFirst, onSecond, context, state, state1)
}
