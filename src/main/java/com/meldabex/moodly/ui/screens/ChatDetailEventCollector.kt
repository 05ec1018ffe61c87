/*
 * Turns one-off chat detail events into writes on the screen's Compose state holders, plus draft
 * saving, toasts and a haptic cue. Each event type touches only the state it concerns, and the
 * dialogs and prompts appear when the screen reads these holders. On a successful send, the quote
 * is cleared only if the message id in pendingQuoteClearMessageId matches the current quote's
 * messageId. Every event path except the toast and the haptic cue works purely through the holders
 * passed in.
 */
package com.meldabex.moodly.ui.screens

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.meldabex.moodly.data.model.MembershipGuideConfiguration
import com.meldabex.moodly.ui.chat.ChatDetailEvent
import com.meldabex.moodly.ui.chat.ChatDetailViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class ChatDetailEventCollector(
    private val chatId: String,
    private val viewModel: ChatDetailViewModel,
    private val context: Context,
    private val hapticView: View,
    private val messageInput: MutableState<String>,
    private val pendingQuoteClearMessageId: MutableState<String?>,
    private val errorMessage: MutableState<String?>,
    private val quotedMessage: MutableState<QuotedMessage?>,
    private val imageChoiceDialog: MutableState<Pair<String, Int>?>,
    private val candyInsufficientPrompt: MutableState<CandyInsufficientPrompt?>,
    private val membershipGuidePrompt: MutableState<MembershipGuideConfiguration?>
) : FlowCollector<ChatDetailEvent> {
    override suspend fun emit(value: ChatDetailEvent) {
        when (value) {
            is ChatDetailEvent.RestoreDraft -> {
                // Writes the restored text to the visible input, the draft store and the view
                // model, so all three hold the same composer text.
                messageInput.value = value.input
                ChatInputDraftStore.save(chatId, value.input)
                viewModel.updateComposerText(value.input)
                // Dropping the pending id here means no later success event can clear the current
                // quote.
                pendingQuoteClearMessageId.value = null
                errorMessage.value = value.message
            }
            is ChatDetailEvent.MessageSendSucceeded -> {
                val pendingMessageId = pendingQuoteClearMessageId.value
                // Matches only the quote that was pending. If the user sent with quote "a" and
                // then picked quote "b", the pending id "a" no longer matches, so "b" stays.
                if (pendingMessageId != null && pendingMessageId == quotedMessage.value?.messageId) {
                    quotedMessage.value = null
                }
                // Reset on every success, whether or not a quote was cleared, so the id cannot
                // match a later send.
                pendingQuoteClearMessageId.value = null
            }
            is ChatDetailEvent.ShowImageAccessChoice -> {
                // Stores the message id with its cost as one pair; a null value means no dialog.
                imageChoiceDialog.value = value.messageId to value.cost
            }
            is ChatDetailEvent.ShowCandyInsufficient -> {
                candyInsufficientPrompt.value = CandyInsufficientPrompt(
                    balance = value.balance,
                    source = value.source
                )
            }
            is ChatDetailEvent.ShowMembershipGuide -> {
                membershipGuidePrompt.value = value.guide
            }
            is ChatDetailEvent.ShowToast -> {
                Toast.makeText(context, value.message, Toast.LENGTH_SHORT).apply {
                    // Centered toasts sit in the middle of the screen with zero x and y offset.
                    if (value.centered) {
                        setGravity(Gravity.CENTER, 0, 0)
                    }
                }.show()
            }
            ChatDetailEvent.PerformIncomingMessageCue -> {
                performIncomingMessageCue(hapticView)
            }
        }
    }
}
