/*
 * Page of messages; has_more keeps the raw JSON key name and defaults to false.
 */
package com.meldabex.moodly.data.model

data class MessageListResponse(
    val items: List<Message>,
    val has_more: Boolean = false
)
