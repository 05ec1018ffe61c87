package com.meldabex.moodly.ui.screens

import androidx.compose.runtime.Composer
import com.meldabex.moodly.data.model.PhoneDoorbell
import com.meldabex.moodly.data.model.StickerLibraryResponse

/**
 * Captures forty-four values once; only composer and changed vary between calls. The three Sets,
 * the six index values and many callbacks share types, so construction sites must follow this
 * exact order.
 */
class ChatDetailScreenLambda127(
    private val title: String,
    private val items: List<*>,
    private val subtitle: String,
    private val label: String,
    private val hint: String,
    private val response: StickerLibraryResponse?,
    private val isFirst: Boolean,
    private val isSecond: Boolean,
    private val isThird: Boolean,
    private val isFourth: Boolean,
    private val set: Set<*>,
    private val set1: Set<*>,
    private val set2: Set<*>,
    private val isFifth: Boolean,
    private val text: String,
    private val isSixth: Boolean,
    private val isSeventh: Boolean,
    private val text1: String,
    private val onFirst: (Any?) -> Any?,
    private val onSecond: () -> Any?,
    private val onThird: (Any?) -> Any?,
    private val onFourth: () -> Any?,
    private val onFifth: (Any?) -> Any?,
    private val onSixth: (Any?) -> Any?,
    private val doorbell: PhoneDoorbell,
    private val onSeventh: () -> Any?,
    private val onEighth: () -> Any?,
    private val onNinth: (Any?) -> Any?,
    private val onTenth: (Any?, Any?) -> Any?,
    private val onEleventh: (Any?, Any?) -> Any?,
    private val onTwelfth: (Any?) -> Any?,
    private val onThirteenth: (Any?) -> Any?,
    private val onFourteenth: (Any?) -> Any?,
    private val onFifteenth: (Any?) -> Any?,
    private val onSixteenth: (Any?) -> Any?,
    private val onSeventeenth: (Any?) -> Any?,
    private val onEighteenth: (Any?) -> Any?,
    private val onNineteenth: () -> Any?,
    private val index1: Int,
    private val index2: Int,
    private val index3: Int,
    private val index4: Int,
    private val index5: Int,
    private val index6: Int,
) : (Composer, Int) -> Any? {
    // Every argument is passed by position to chatDetailAction127, with composer and changed
    // always last. A new field must sit at the same position here and in the constructor.
    // Otherwise a neighbour of the same type takes the value without a compile error.
    override fun invoke(composer: Composer, changed: Int): Any? = chatDetailAction127(title, items, subtitle, label, hint, response, isFirst, isSecond, isThird, isFourth, set, set1, set2, isFifth, text, isSixth, isSeventh, text1, onFirst, onSecond, onThird, onFourth, onFifth, onSixth, doorbell, onSeventh, onEighth, onNinth, onTenth, onEleventh, onTwelfth, onThirteenth, onFourteenth, onFifteenth, onSixteenth, onSeventeenth, onEighteenth, onNineteenth, index1, index2, index3, index4, index5, index6, composer, changed)
}
