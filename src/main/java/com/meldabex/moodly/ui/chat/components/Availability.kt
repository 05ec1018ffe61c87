package com.meldabex.moodly.ui.chat.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.meldabex.moodly.ui.theme.AppTheme
import java.util.Calendar

/** The character's status in the chat header, from the time of day. */
enum class Availability(val label: String) {
    Available("在线"),
    Busy("忙碌"),
    Away("离开"),
    Sleeping("休息中");

    val color: Color
        @Composable
        get() = when (this) {
            Available -> AppTheme.colors.statusAvailable
            Busy -> AppTheme.colors.statusBusy
            Away -> AppTheme.colors.statusAway
            Sleeping -> AppTheme.colors.statusSleeping
        }

    companion object {
        /** Sleeping from 1 to 7 o'clock, away from 7 to 8, available otherwise. */
        fun atHour(hour: Int = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)): Availability = when (hour) {
            in 1..6 -> Sleeping
            7 -> Away
            else -> Available
        }
    }
}
