package com.meldabex.moodly.ui.screens

/** The steps of YouthModeScreen; its name is saved as a String and read back with valueOf. */
enum class YouthModeFlow {
    SetPasscode,
    ConfirmPasscode,
    ExitPasscode,
    Management,
}
