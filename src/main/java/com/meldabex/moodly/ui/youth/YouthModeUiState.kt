package com.meldabex.moodly.ui.youth

/** The store's YouthModeState, plus the running save and the message shown once as a toast. */
data class YouthModeUiState(
    val isEnabled: Boolean = false,
    val hasPasscode: Boolean = false,
    val lastPopupDate: String? = null,
    val dailyUsageSeconds: Int = 0,
    val lockedUntilMillis: Long = 0L,
    val restriction: String? = null,
    val isSaving: Boolean = false,
    val message: String? = null,
)
