package com.meldabex.moodly.ui.chat

import com.meldabex.moodly.data.model.Message
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The chat's time dividers: before the first message and after a gap of five minutes. */
object MessageTimeFormatter {
    fun shouldShowTimestamp(messages: List<Message>, index: Int): Boolean =
        index == 0 || messages[index].createdAt - messages[index - 1].createdAt >= 5 * 60 * 1000L

    /** "14:05" today, else "3月8日 14:05". */
    fun formatMessageTimestamp(createdAt: Long): String {
        val pattern = if (createdAt / 86_400_000 == System.currentTimeMillis() / 86_400_000) "HH:mm" else "M月d日 HH:mm"
        return SimpleDateFormat(pattern, Locale.CHINA).format(Date(createdAt))
    }
}
