/*
 * Defines the closed set of events that can be sent for the chat detail screen. Because the
 * interface is sealed, a `when` over it must handle every case.
 */
package com.meldabex.moodly.ui.chat

import com.meldabex.moodly.data.model.MembershipGuideConfiguration

sealed interface ChatDetailEvent {

    /**
     * As a data object it carries no payload, and every instance is equal.
     */
    data object PerformIncomingMessageCue : ChatDetailEvent

    data class MessageSendSucceeded(val clientMessageId: String) : ChatDetailEvent

    data class ShowCandyInsufficient(
        val balance: Int,
        val source: CandyInsufficientSource
    ) : ChatDetailEvent

    data class RestoreDraft(
        val input: String,
        val message: String?
    ) : ChatDetailEvent

    data class ShowToast(
        val message: String,
        val centered: Boolean = false
    ) : ChatDetailEvent

    data class ShowMembershipGuide(
        val guide: MembershipGuideConfiguration
    ) : ChatDetailEvent

    data class ShowImageAccessChoice(
        val messageId: String,
        val cost: Int
    ) : ChatDetailEvent
}
