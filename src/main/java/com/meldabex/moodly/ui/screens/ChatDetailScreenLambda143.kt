package com.meldabex.moodly.ui.screens

import androidx.compose.runtime.Composer
import com.meldabex.moodly.data.model.StickerLibraryResponse

/**
 * Captures sixteen values. response may be null and is forwarded as is, with no check here.
 */
class ChatDetailScreenLambda143(
    private val response: StickerLibraryResponse?,
    private val isEnabled: Boolean,
    private val text: String,
    private val text1: String,
    private val text2: String,
    private val text3: String,
    private val onFirst: (Any?) -> Any?,
    private val onSecond: (Any?) -> Any?,
    private val onThird: () -> Any?,
    private val onFourth: (Any?) -> Any?,
    private val onFifth: (Any?) -> Any?,
    private val onSixth: (Any?) -> Any?,
    private val onSeventh: () -> Any?,
    private val onEighth: () -> Any?,
    private val index1: Int,
    private val index2: Int,
) : (Composer, Int) -> Any? {
    /**
     * text to text3, and the callbacks of matching shape, are tied to chatDetailAction143 only by
     * position.
     */
    override fun invoke(composer: Composer, changed: Int): Any? = chatDetailAction143(response, isEnabled, text, text1, text2, text3, onFirst, onSecond, onThird, onFourth, onFifth, onSixth, onSeventh, onEighth, index1, index2, composer, changed)
}
