package com.meldabex.moodly.ui.screens

import androidx.compose.runtime.Composer
import com.meldabex.moodly.data.model.Message
import com.meldabex.moodly.data.model.StickerLibraryResponse

/**
 * Captures twenty-seven values. response may be null. isFlag sits between the callbacks and the
 * index values, away from the other Booleans.
 */
class ChatDetailScreenLambda180(
    private val message: Message,
    private val text: String,
    private val text1: String,
    private val response: StickerLibraryResponse?,
    private val set: Set<*>,
    private val isEnabled: Boolean,
    private val onFirst: (Any?) -> Any?,
    private val onSecond: () -> Any?,
    private val onThird: (Any?) -> Any?,
    private val coordinator: ChatVoicePlaybackCoordinator,
    private val items: List<*>,
    private val isSelected: Boolean,
    private val onFourth: (Any?, Any?) -> Any?,
    private val onFifth: (Any?, Any?) -> Any?,
    private val onSixth: (Any?) -> Any?,
    private val onSeventh: (Any?) -> Any?,
    private val onEighth: (Any?) -> Any?,
    private val onNinth: (Any?) -> Any?,
    private val onTenth: (Any?) -> Any?,
    private val onEleventh: (Any?) -> Any?,
    private val onTwelfth: (Any?) -> Any?,
    private val onThirteenth: (Any?) -> Any?,
    private val isFlag: Boolean,
    private val index1: Int,
    private val index2: Int,
    private val index3: Int,
    private val index4: Int,
) : (Composer, Int) -> Any? {
    /**
     * The eight (Any?) -> Any? callbacks from onSixth to onThirteenth are interchangeable by type.
     * Only their position ties each one to its parameter in chatDetailAction180.
     */
    override fun invoke(composer: Composer, changed: Int): Any? = chatDetailAction180(message, text, text1, response, set, isEnabled, onFirst, onSecond, onThird, coordinator, items, isSelected, onFourth, onFifth, onSixth, onSeventh, onEighth, onNinth, onTenth, onEleventh, onTwelfth, onThirteenth, isFlag, index1, index2, index3, index4, composer, changed)
}
