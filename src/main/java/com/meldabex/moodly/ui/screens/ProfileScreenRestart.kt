/*
 * Holds every argument of one ProfileScreen call plus its change flags, so Compose can invoke the
 * object to recompose that screen with the same inputs. The file-level suppression lets the file
 * call updateChangedFlags, which is internal to the Compose runtime.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.meldabex.moodly.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import com.meldabex.moodly.ui.auth.AuthViewModel
import com.meldabex.moodly.ui.membership.MembershipPreloadViewModel
import com.meldabex.moodly.ui.profile.ProfileViewModel
import com.meldabex.moodly.ui.wechat.WeChatMpBindingViewModel
import com.meldabex.moodly.ui.youth.YouthModeViewModel

/** Restart lambda that recomposes [ProfileScreen]. */
internal class ProfileScreenRestart(
    val onOpenPersonalInfo: () -> Unit,
    val onOpenYouthMode: () -> Unit,
    val onOpenAboutUs: () -> Unit,
    val onOpenReportCenter: () -> Unit,
    val onOpenWeChatBinding: () -> Unit,
    val onOpenMyVoices: () -> Unit,
    val onOpenCandyWallet: () -> Unit,
    val onOpenCheckIn: () -> Unit,
    val onOpenTaskCenter: () -> Unit,
    val onOpenRealNameAuth: () -> Unit,
    val onOpenSubscription: (Any?) -> Unit,
    val onOpenActivity: (Any?, Any?, Any?) -> Unit,
    val onLogout: () -> Unit,
    val authViewModel: AuthViewModel,
    val modifier: Modifier,
    val profileViewModel: ProfileViewModel,
    val weChatMpBindingViewModel: WeChatMpBindingViewModel,
    val youthModeViewModel: YouthModeViewModel,
    val membershipPreloadViewModel: MembershipPreloadViewModel,
    val changed0: Int,
    val changed1: Int,
    val changed2: Int,
) : (Composer, Int) -> Unit {
    /**
     * Each invoke replays ProfileScreen with the captured callbacks, modifier and view models,
     * composing into the Composer the runtime supplies.
     */
    override fun invoke(composer: Composer, force: Int): Unit {
        // changed0 gets its lowest bit set before updateChangedFlags, which Compose reads as a
        // forced recomposition; for example, 0b0110 becomes 0b0111. changed1 only passes through
        // updateChangedFlags, and changed2 is passed on exactly as captured.
        ProfileScreen(
            onOpenPersonalInfo,
            onOpenYouthMode,
            onOpenAboutUs,
            onOpenReportCenter,
            onOpenWeChatBinding,
            onOpenMyVoices,
            onOpenCandyWallet,
            onOpenCheckIn,
            onOpenTaskCenter,
            onOpenRealNameAuth,
            onOpenSubscription,
            onOpenActivity,
            onLogout,
            authViewModel,
            modifier,
            profileViewModel,
            weChatMpBindingViewModel,
            youthModeViewModel,
            membershipPreloadViewModel,
            composer,
            updateChangedFlags(changed0 or 1),
            updateChangedFlags(changed1),
            changed2,
        )
    }
}
