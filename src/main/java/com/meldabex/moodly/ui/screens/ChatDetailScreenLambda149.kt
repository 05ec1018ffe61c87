package com.meldabex.moodly.ui.screens

import androidx.compose.runtime.Composer
import com.meldabex.moodly.data.model.ChatItem
import com.meldabex.moodly.data.model.PhoneDoor
import com.meldabex.moodly.ui.chat.components.Availability

/**
 * Captures sixteen values, including item, availability and door. It forwards them unchanged
 * together with the caller's composer and changed value.
 */
class ChatDetailScreenLambda149(
    private val item: ChatItem,
    private val isEnabled: Boolean,
    private val availability: Availability,
    private val isFirst: Boolean,
    private val isSecond: Boolean,
    private val isThird: Boolean,
    private val door: PhoneDoor,
    private val onFirst: () -> Any?,
    private val onSecond: () -> Any?,
    private val onThird: () -> Any?,
    private val onFourth: (Any?) -> Any?,
    private val onFifth: () -> Any?,
    private val onSixth: () -> Any?,
    private val index1: Int,
    private val index2: Int,
    private val index3: Int,
) : (Composer, Int) -> Any? {
    /**
     * The three index values and six callbacks are positional. Swapping any same-typed pair
     * compiles but hands on the wrong value.
     */
    override fun invoke(composer: Composer, changed: Int): Any? = chatDetailAction149(item, isEnabled, availability, isFirst, isSecond, isThird, door, onFirst, onSecond, onThird, onFourth, onFifth, onSixth, index1, index2, index3, composer, changed)
}
