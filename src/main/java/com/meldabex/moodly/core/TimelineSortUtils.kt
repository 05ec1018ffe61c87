package com.meldabex.moodly.core

import com.meldabex.moodly.data.model.Message

object TimelineSortUtils {
    /** Oldest first by created_at; messages with the same time keep their order. */
    fun sortMessagesChronologically(messages: List<Message>): List<Message> =
        messages.sortedBy { it.createdAt }
}
