package com.meldabex.moodly.data.repository

/** The answer of [YouthModeStore.disable]. */
sealed class YouthModePasscodeResult {
    data object Success : YouthModePasscodeResult()

    /** Wrong passcode, with attempts left before the lock. */
    data object Failure : YouthModePasscodeResult()

    /** Too many wrong passcodes: no attempt is checked until [untilMillis]. */
    data class Locked(val untilMillis: Long) : YouthModePasscodeResult()
}
