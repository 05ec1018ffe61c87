/*
 * Holds one reply output gate: its fixed id, mode, count and content, plus a phase, input flag and
 * result that callers change in place. toPayload sends only the id, the mode's wire value and the
 * interrupt count.
 */
package com.meldabex.moodly.ui.chat

import com.meldabex.moodly.data.model.ReplyOutputGatePayload
import com.meldabex.moodly.data.model.SendMessageResult

internal data class ReplyOutputGateContext(
    val gateId: String,
    val mode: ReplyOutputGateMode,
    val interruptCount: Int,
    val localMessageId: String,
    val baselineCharacterMessageId: String?,
    val content: String,
    var phase: ReplyOutputGatePhase,
    var inputDetected: Boolean = false,
    var result: SendMessageResult? = null
) {
    fun toPayload(): ReplyOutputGatePayload =
        ReplyOutputGatePayload(
            gateId = gateId,
            outputMode = mode.wireValue,
            interruptCount = interruptCount
        )
}
