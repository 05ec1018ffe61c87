package com.meldabex.moodly.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.meldabex.moodly.data.model.StickerLibraryResponse
import com.meldabex.moodly.ui.chat.components.Availability

/**
 * Captures fifty-three values, the most of these holders. quoted and response may be null and are
 * forwarded without checks. Strings, Booleans and index values are interleaved rather than
 * grouped: index1 follows isNinth, and index2 follows text5.
 */
class ChatDetailScreenLambda247(
    private val isEnabled: Boolean,
    private val availability: Availability,
    private val isFirst: Boolean,
    private val text: String,
    private val quoted: QuotedMessage?,
    private val text1: String,
    private val isSecond: Boolean,
    private val isThird: Boolean,
    private val isFourth: Boolean,
    private val isFifth: Boolean,
    private val isSixth: Boolean,
    private val isSeventh: Boolean,
    private val response: StickerLibraryResponse?,
    private val isEighth: Boolean,
    private val text2: String,
    private val text3: String,
    private val isNinth: Boolean,
    private val index1: Int,
    private val text4: String,
    private val text5: String,
    private val index2: Int,
    private val isTenth: Boolean,
    private val onFirst: () -> Any?,
    private val onSecond: () -> Any?,
    private val onThird: () -> Any?,
    private val onFourth: () -> Any?,
    private val onFifth: () -> Any?,
    private val onSixth: (Any?) -> Any?,
    private val onSeventh: () -> Any?,
    private val onEighth: () -> Any?,
    private val onNinth: () -> Any?,
    private val onTenth: (Any?) -> Any?,
    private val onEleventh: () -> Any?,
    private val onTwelfth: (Any?) -> Any?,
    private val onThirteenth: (Any?) -> Any?,
    private val onFourteenth: (Any?) -> Any?,
    private val onFifteenth: () -> Any?,
    private val onSixteenth: () -> Any?,
    private val onSeventeenth: () -> Any?,
    private val onEighteenth: (Any?) -> Any?,
    private val onNineteenth: (Any?) -> Any?,
    private val onTwentieth: () -> Any?,
    private val onTwentyFirst: () -> Any?,
    private val onTwentySecond: () -> Any?,
    private val onTwentyThird: (Any?) -> Any?,
    private val modifier: Modifier,
    private val index3: Int,
    private val index4: Int,
    private val index5: Int,
    private val index6: Int,
    private val index7: Int,
    private val index8: Int,
    private val index9: Int,
) : (Composer, Int) -> Any? {
    // All values go by position to chatDetailAction247: the callbacks, then modifier and index3 to
    // index9, then composer and changed last. With eleven Booleans, six Strings and twenty-three
    // callbacks of few shapes, a misordered edit compiles silently.
    override fun invoke(composer: Composer, changed: Int): Any? = chatDetailAction247(isEnabled, availability, isFirst, text, quoted, text1, isSecond, isThird, isFourth, isFifth, isSixth, isSeventh, response, isEighth, text2, text3, isNinth, index1, text4, text5, index2, isTenth, onFirst, onSecond, onThird, onFourth, onFifth, onSixth, onSeventh, onEighth, onNinth, onTenth, onEleventh, onTwelfth, onThirteenth, onFourteenth, onFifteenth, onSixteenth, onSeventeenth, onEighteenth, onNineteenth, onTwentieth, onTwentyFirst, onTwentySecond, onTwentyThird, modifier, index3, index4, index5, index6, index7, index8, index9, composer, changed)
}
