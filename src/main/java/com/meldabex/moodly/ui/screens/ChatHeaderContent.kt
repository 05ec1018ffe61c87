/*
 * Holds every argument for chatHeader and calls it again with the Composer and change word it is
 * invoked with, so the chat header can be handed on as a (Composer, Int) content function. No
 * state is shared or changed between calls: each invoke forwards the same captured values in the
 * same order.
 */
package com.meldabex.moodly.ui.screens

import androidx.compose.runtime.Composer
import com.meldabex.moodly.data.model.ChatItem
import com.meldabex.moodly.data.model.PhoneDoor
import com.meldabex.moodly.ui.chat.components.Availability

/**
 * The Int words changed, changed1 and default are fixed when the object is built and forwarded as
 * they are, next to the changedByCaller that arrives fresh with each invoke.
 */
class ChatHeaderContent(
    private val item: ChatItem,
    private val voiceCallEntryVisible: Boolean,
    private val availability: Availability,
    private val weChatEntryVisible: Boolean,
    private val phoneDoorVisible: Boolean,
    private val isReplying: Boolean,
    private val door: PhoneDoor,
    private val onBack: () -> Any?,
    private val onAvatarClick: () -> Any?,
    private val onVoiceCallClick: () -> Any?,
    private val onPhoneDoorClick: (Any?) -> Any?,
    private val onWeChatClick: () -> Any?,
    private val onSettingsClick: () -> Any?,
    private val changed: Int,
    private val changed1: Int,
    private val default: Int,
) : (Composer, Int) -> Any? {
    /**
     * The three flag words and six callbacks are positional. Swapping any same-typed pair
     * compiles but hands on the wrong value.
     */
    override fun invoke(composer: Composer, changedByCaller: Int): Any? = chatHeader(item, voiceCallEntryVisible, availability, weChatEntryVisible, phoneDoorVisible, isReplying, door, onBack, onAvatarClick, onVoiceCallClick, onPhoneDoorClick, onWeChatClick, onSettingsClick, changed, changed1, default, composer, changedByCaller)
}
