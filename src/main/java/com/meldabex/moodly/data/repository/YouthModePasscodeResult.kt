package com.meldabex.moodly.data.repository

/** The answer of [YouthModeStore.disable]: off, a wrong passcode, or locked after too many until [Locked.untilMillis]. */
sealed class YouthModePasscodeResult {
    data object Success : YouthModePasscodeResult()
    data object Failure : YouthModePasscodeResult()
    data class Locked(val untilMillis: Long) : YouthModePasscodeResult()
}
