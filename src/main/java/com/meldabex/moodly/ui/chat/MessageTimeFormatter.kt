package com.meldabex.moodly.ui.chat

import com.meldabex.moodly.data.model.Message
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** The chat's time dividers: shown before the first message and after a gap of five minutes. */
object MessageTimeFormatter {
    private const val DIVIDER_GAP_MILLIS = 5 * 60 * 1000L

    fun shouldShowTimestamp(messages: List<Message>, index: Int): Boolean {
        val current = messages.getOrNull(index) ?: return false
        val previous = messages.getOrNull(index - 1) ?: return true
        return current.createdAt - previous.createdAt >= DIVIDER_GAP_MILLIS
    }

    /** "14:05" today, "昨天 14:05", "3月8日 14:05" this year, else "2023年3月8日 14:05". */
    fun formatMessageTimestamp(createdAt: Long): String {
        val now = Calendar.getInstance()
        val time = Calendar.getInstance().apply { timeInMillis = createdAt }
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        val pattern = when {
            sameDay(time, now) -> "HH:mm"
            sameDay(time, yesterday) -> "昨天 HH:mm"
            time.get(Calendar.YEAR) == now.get(Calendar.YEAR) -> "M月d日 HH:mm"
            else -> "yyyy年M月d日 HH:mm"
        }
        return SimpleDateFormat(pattern, Locale.CHINA).format(Date(createdAt))
    }

    private fun sameDay(a: Calendar, b: Calendar): Boolean =
        a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
}
