/*
 * Holds the arguments of one ProfileSettingsTabContent call so that the same call can be made
 * again later with a new Composer. The login and youth-mode flags, the eight callbacks and the
 * modifier are replayed exactly as captured. Only the changed words are adjusted. The file-level
 * suppression lets this code call the Compose runtime's updateChangedFlags despite its visibility.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.meldabex.moodly.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

/** Restart lambda that recomposes [ProfileSettingsTabContent]. */
internal class ProfileSettingsTabRestart(
    val isLoggedIn: Boolean,
    val isYouthModeEnabled: Boolean,
    val onOpenPersonalInfo: () -> Unit,
    val onOpenMyVoices: () -> Unit,
    val onOpenRealNameAuth: () -> Unit,
    val onOpenWeChatBinding: () -> Unit,
    val onOpenYouthMode: () -> Unit,
    val onOpenReportCenter: () -> Unit,
    val onOpenAboutUs: () -> Unit,
    val onLogout: () -> Unit,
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
        // changed0 and changed1 pass through updateChangedFlags, so the states recorded in the
        // earlier pass are not reused as they are.
        ProfileSettingsTabContent(
            isLoggedIn,
            isYouthModeEnabled,
            onOpenPersonalInfo,
            onOpenMyVoices,
            onOpenRealNameAuth,
            onOpenWeChatBinding,
            onOpenYouthMode,
            onOpenReportCenter,
            onOpenAboutUs,
            onLogout,
            modifier,
            composer,
            updateChangedFlags(changed0 or 1),
            updateChangedFlags(changed1),
            changed2,
        )
    }
}
