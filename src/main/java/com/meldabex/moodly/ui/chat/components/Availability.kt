package com.meldabex.moodly.ui.chat.components

import java.util.Calendar

/** The character's status in the chat header, from the time of day: sleeping from 1 to 7, away from 7 to 8. */
enum class Availability(val label: String) {
    Available("在线"),
    Away("离开"),
    Sleeping("休息中");

    companion object {
        fun atHour(hour: Int = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)): Availability =
            if (hour in 1..6) Sleeping else if (hour == 7) Away else Available
    }
}
