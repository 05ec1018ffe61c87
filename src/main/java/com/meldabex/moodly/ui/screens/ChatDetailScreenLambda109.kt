package com.meldabex.moodly.ui.screens

import androidx.compose.runtime.Composer
import com.meldabex.moodly.data.model.Message

/**
 * Fits where a (Composer, Int) function is expected. It pairs the caller's composer and changed
 * value with thirteen captured ones.
 */
class ChatDetailScreenLambda109(
    private val message: Message,
    private val isMine: Boolean,
    private val startMillis: Long,
    private val endMillis: Long,
    private val coordinator: ChatVoicePlaybackCoordinator,
    private val items: List<*>,
    private val isSelected: Boolean,
    private val onSelect: (Any?) -> Any?,
    private val onFirst: (Any?, Any?) -> Any?,
    private val onSecond: (Any?, Any?) -> Any?,
    private val onThird: () -> Any?,
    private val startIndex: Int,
    private val endIndex: Int,
) : (Composer, Int) -> Any? {
    /**
     * Only position keeps same-typed pairs apart, such as startMillis/endMillis and
     * startIndex/endIndex.
     */
    override fun invoke(composer: Composer, changed: Int): Any? = chatDetailAction109(message, isMine, startMillis, endMillis, coordinator, items, isSelected, onSelect, onFirst, onSecond, onThird, startIndex, endIndex, composer, changed)
}
