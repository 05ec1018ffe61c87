@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.meldabex.moodly.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

/** Restart lambda that recomposes [ProfileSettingsTabContent]. */
internal class ProfileScreenLambda87(
    val isLoggedIn: Boolean,
    val isYouthModeEnabled: Boolean,
    val callback2: () -> Unit,
    val callback3: () -> Unit,
    val callback4: () -> Unit,
    val callback5: () -> Unit,
    val callback6: () -> Unit,
    val callback7: () -> Unit,
    val callback8: () -> Unit,
    val callback9: () -> Unit,
    val modifier: Modifier,
    val changed0: Int,
    val changed1: Int,
    val changed2: Int,
) : (Composer, Int) -> Unit {
    /**
     * force is ignored; bit 1 in changed0 always forces the restarted ProfileSettingsTabContent to
     * run. changed2 is passed through as received.
     */
    override fun invoke(composer: Composer, force: Int): Unit {
        ProfileSettingsTabContent(
            isLoggedIn,
            isYouthModeEnabled,
            callback2,
            callback3,
            callback4,
            callback5,
            callback6,
            callback7,
            callback8,
            callback9,
            modifier,
            composer,
            updateChangedFlags(changed0 or 1),
            updateChangedFlags(changed1),
            changed2,
        )
    }
}
